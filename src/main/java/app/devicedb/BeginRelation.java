/*
 * A parameterised WHERE clause that expects a fixed number of bound values: binding more values
 * than setParameterCount allows fails with -1, like any value QueryArguments cannot bind.
 */
package app.devicedb;

public class BeginRelation extends QueryArguments {
	private int parameterCount = -1;

	public void setParameterCount(int count) {
		this.parameterCount = count;
	}

	@Override
	public int addParameter(int sqlType, Object value) {
		if (parameterCount >= 0 && super.getParameterCount() >= parameterCount) {
			return -1;
		}
		return super.addParameter(sqlType, value);
	}
}
