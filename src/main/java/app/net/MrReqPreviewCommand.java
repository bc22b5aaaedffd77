/*
 * Describes the preview request message as a name, class and format map whose named fields are
 * width and height.
 */
package app.net;

import java.util.HashMap;

class MrReqPreviewCommand extends HashMap<String, String> {
	final MessageContext parent;
	MrReqPreviewCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdMRReqPreview_342");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdMRReqPreview_342");
		put("format", "X2I2<width>I2<height>");
		
	}
}
