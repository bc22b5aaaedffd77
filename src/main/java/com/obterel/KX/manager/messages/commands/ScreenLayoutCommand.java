/*
 * Builds and forwards one set-screen-layout packet for a group, using the extended layout format.
 * setLayout starts every field at a default. When a group ID and node are given, it fills the
 * focus and bound slots in one of two ways. A grid node (type 1) has cell positions that are
 * turned into cell-sized rectangles. Any other node supplies its own rectangles and pixel
 * position. The values are then packed in the order the extended format lists them and handed to
 * forward. Build or send exceptions become SEND_DATA_FAIL.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.ConnectNode;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;

import app.net.ConnectionHandler;
import app.net.Packet;
import geometry.Point;
import geometry.Rect;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

/**
 * The ATEN Protocol 0x0132 "Set screen layout" command,
 * which sends the layout of a group together with its focus and bound rectangles.<br>
 * For example:<br>
 * <blockquote><pre>
 *    sender.setLayout(groupId, node);</pre></blockquote>
 * As <i>node</i> is an instance of <i>ConnectNode</i>.
 */
public class ScreenLayoutCommand extends DeviceHandler {

    // Command 0x0132
    // group ID, version, x position, x count, y position, y count
    private static final String FMT_SET_LAYOUT = "D1<rgroupId>D1<version>D1<xpos>D1<xcount>D1<ypos>D1<ycount>";

    // Extended format carrying the second position, the pixel size, the focus and the rectangles
    private static final String FMT_SET_LAYOUT_EXT = "D1<rgroupId>D1<version>D1<xpos>D1<xcount>D1<ypos>D1<ycount>D1<v2xpos>D1<v2ypos>I4<xcount>I4<ycount>D1<mode>D1<focus>A0[I4<left>I4<top>I4<right>I4<bottom>]";

    /**
     * Commands are created using corresponding FMT statement.
     */
    PacketBuilder sender = AbstractCommand.createMatcher(FMT_SET_LAYOUT_EXT);

    /**
     * Class Constructor
     * @param cHandl Connection Handler
     */
    public ScreenLayoutCommand(ConnectionHandler cHandl) {
        super(null, null, cHandl);
    }

    /**
     * This method sends the corresponding 0x0132 message.
     * @param groupId The Group ID
     * @param node The ConnectNode
     * @return ResultCode
     */
    public ResultCode setLayout(int groupId, ConnectNode node) {
        Packet packet;

        int x = 0;
        int y = 0;

        // The version byte carries the engineering-mode flag: 0x81 when the database service
        // reports it enabled, otherwise 0x80.
        byte engineerMode = ServerMain.getDatabaseService().isEngineeringModeEnabled()? (byte) 0x81: (byte) 0x80;

        // 0xFF marks a focus or bound position as absent. It stays that way when groupId is 0,
        // when node is null, or when the grid point for that slot is missing or -1.
        byte indicatorModeFocusX = (byte) 0xFF;
        byte indicatorModeFocusY = (byte) 0xFF;
        byte indicatorModeFocusX2 = (byte) 0xFF;
        byte indicatorModeFocusY2 = (byte) 0xFF;
        byte indicatorModeCountX = 0; // Set only for the grid layout.
        byte indicatorModeCountY = 0; // Set only for the grid layout.
        byte focus = (byte) 0x00;
        byte boundFocus = (byte) 0xFF;

        // Both regions always exist, so the packet carries two rectangle entries even when there
        // is no node or a slot is skipped. Index 0 is the focus and index 1 is the bound.
        ScreenRegion[] rectInfos = new ScreenRegion[2]; // Two rectangles, one focus, one bound.
        for (int i = 0; i < 2; i++) {
            rectInfos[i] = new ScreenRegion();
        }

        // With groupId 0 or no node, nothing below runs and a packet of all defaults is still
        // sent.
        if ((groupId != 0) && (node != null)) {

            ScreenRegion region;
            Point pt;
            Rect rect;

            for (int i = 0; i < 2; i++) { // Focus and bound.
                region = rectInfos[i];
                if (node.type == 1) {
                    pt = node.getPoint(i); // zero-based grid position
                    // A missing point, or -1 on either axis, leaves this slot's indicator bytes at
                    // 0xFF and its region at its constructed values.
                    if(pt == null || pt.getX() == -1 || pt.getY() == -1)
                    {
                        continue; // No valid position
                    }
                    else
                    {
                        // Grid points are zero-based but the indicator bytes are one-based. For
                        // example, point (2, 1) gives indicator positions 3 and 2.
                        int indicatorModePosX = pt.getX() + 1;
                        int indicatorModePosY = pt.getY() + 1;
                        if(i == 0)
                        {
                            indicatorModeFocusX = (byte)indicatorModePosX;
                            indicatorModeFocusY = (byte)indicatorModePosY;
                        }
                        else if(i == 1)
                        {
                            indicatorModeFocusX2 = (byte)indicatorModePosX;
                            indicatorModeFocusY2 = (byte)indicatorModePosY;
                        }
                        // Each grid cell spans 3072 units. For point (2, 1) the region is left
                        // 6144, top 3072, right 9215, bottom 6143, with right and bottom
                        // inclusive.
                        region.left = (indicatorModePosX - 1) * 3072;
                        region.top = (indicatorModePosY - 1) * 3072;
                        region.right = region.left + 3072 - 1;
                        region.bottom = region.top + 3072 - 1;
                    }
                } else { // Rectangle given by the node
                    // A null rectangle leaves this region at its constructed values.
                    rect = node.getRect(i);
                    if(rect != null)
                    {
                        region.left = rect.getLeft();
                        region.top = rect.getTop();
                        region.right = rect.getRight();
                        region.bottom = rect.getBottom();
                    }
                }
            }

            // For a grid, posX and posY are cell counts. They are sent as count bytes and scaled
            // by the cell size, so posX 4 gives x = 12288. For other nodes, posX and posY go
            // through unchanged.
            if(node.type == 1) {
                indicatorModeCountX = (byte)node.posX;
                indicatorModeCountY = (byte)node.posY;
                x = node.posX * 3072;
                y = node.posY * 3072;
            } else {
                x = node.posX; // pixel value
                y = node.posY; // pixel value
            }

            // Both focus values are narrowed to a byte, keeping only their low eight bits.
            focus = (byte) node.focus;
            boundFocus = (byte) node.boundlessFocus;
        }

        try {
            // 306 is 0x0132 in decimal. The array order must match the fields of
            // FMT_SET_LAYOUT_EXT. The group ID is narrowed to a byte, so 300 would be sent as 44.
            packet = sender.build(306, new Object[] {
                (byte) groupId,
                engineerMode,
                indicatorModeFocusX,
                indicatorModeCountX,
                indicatorModeFocusY,
                indicatorModeCountY,
                indicatorModeFocusX2,
                indicatorModeFocusY2,
                x,
                y,
                focus,
                boundFocus,
                rectInfos
            });

            // When build returns null, nothing is forwarded and the method returns SEND_DATA_FAIL.
            if (packet != null) {
                forward(packet);
            } else {
                return ResultCode.SEND_DATA_FAIL;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from building or forwarding is printed and reported as SEND_DATA_FAIL
            // instead of being thrown.
            return ResultCode.SEND_DATA_FAIL;
        }

        return ResultCode.SUCCESS;
    }
}
