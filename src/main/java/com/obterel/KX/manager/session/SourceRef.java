/*
 * Pairs a ResultCode with an optional name and index, for output where only the name and index are
 * serialized.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.main.ResultCode;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SourceRef {

	private ResultCode source;
	private String name;
	private int index;

	/**
	 * The name is left null and the index 0.
	 */
	public SourceRef(ResultCode source) {
		this.source = source;
	}

	public SourceRef(ResultCode source, String name, int index) {
		this.source = source;
		this.name = name;
		this.index = index;
	}

	/**
	 * Jackson leaves this property out when serializing.
	 */
	@JsonIgnore
	public ResultCode getSource() {
		return source;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

}
