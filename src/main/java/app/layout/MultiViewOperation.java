/*
 * Carries one connect request across the receivers of a group. After an access check on the
 * requested video, the RX at the caller's sub-group offset gets the original parameters. Each
 * later RX gets a mapped target built from the stream assigned to its slot. Member IDs come from a
 * GroupMemberProvider, and the stream list is the primary video ID followed by the request's video
 * groups 0 to 2. Once the access check passes, the result is SUCCESS whatever each member does.
 */
package app.layout;

import com.obterel.KX.manager.devices.AbstractDeviceCommand;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.GroupMemberProvider;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.devices.TxMappedDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.SessionUtils;

/**
 * Command used to write to the RX blades of a multi view group. The target RX is operated with the
 * original parameters, the other members with the video associated with their position.
 */
public class MultiViewOperation extends AbstractDeviceCommand {
  /**
   * Caps both the stream slots and the number of receivers visited.
   */
  public static final int MAX_MEMBERS = 4; // Allow maximum 4 group members.

  /*
   * Source of the RX member IDs of the group
   */
  private GroupMemberProvider memberSource;
  public MultiViewOperation(GroupMemberProvider memberSource) {
    this.memberSource = memberSource;
  }

  public MultiViewOperation(String[] memberIds) {
    this(new MemberIdList(memberIds));
  }


  @Override
  public ResultCode execute(DeviceProperties accessProps, DeviceTarget operateParams) {
    if (operateParams == null) {
      return ResultCode.NOTHING_TO_DO;
    }
    DeviceManager dm = ServerMain.getDeviceManager();

    // Array to keep track of video associated with each RX in the group
    // Initialized with the master TX and the 3 TXes associated with the bottom 3 RXs in the group
    String[] sharedStreams = new String[MAX_MEMBERS];
    // Slot 0 holds the requested video and slots 1-3 hold video groups 0-2, so slot j pairs with
    // the j-th receiver counted from the offset.
    sharedStreams[0] = operateParams.getVideoId();
    for (int i = 0; i < MAX_MEMBERS - 1; i++) {
      sharedStreams[i + 1] = operateParams.getVideoGroup(i);
    }

    // First check if user has permission to view the target video.
    ResultCode result = dm.checkDeviceAccess(accessProps, null, operateParams);
    if (result != ResultCode.SUCCESS) {
      return result;
    }

    String[] rxIds = memberSource.getMemberIds();
    Integer connectRule = accessProps.getGroupId();
    int rxOffset = accessProps.getSubGroupId();
    // The log prints null for the RX ID when the offset falls outside the member list.
    System.err.printf("MultiView.operateTarget: RxId=%s, connectRule=%s, rxOffset=%d%n",
        rxOffset >= 0 && rxOffset < rxIds.length ? rxIds[rxOffset] : null,
        connectRule == null ? "null" : connectRule.toString(), rxOffset);
    byte bRxMode;
    DeviceTarget memberTarget;
    String targetVid; // transmitter video ID of the member

    // A negative sub-group id is treated as 0. j counts from 0 at the start RX, so with offset 1
    // and four IDs, rxIds[1] is the target and rxIds[2] and rxIds[3] use slots 1 and 2.
    int rxStartIdx = Math.max(rxOffset, 0);
    for (int i = rxStartIdx, j = 0; i < MAX_MEMBERS && i < rxIds.length; i++, j++) {
      String rxId = rxIds[i];
      if (rxId == null) {
        continue; // Skip null receivers
      }
      // Only the first visited index matches here; if that ID is null, no primary receiver is
      // operated and no other member takes its place.
      if (i == Math.max(rxOffset, 0)) {
        // This is the target RX - operate on this blade using original parameters
        // No access checking required for primary device since it has already been checked.
        dm.sendToDevice(accessProps, rxId, operateParams);
      } else {
        RxDevice rx = dm.getReceiver(rxId);
        // Members with an unknown receiver or an empty stream slot are left untouched.
        if (rx == null || sharedStreams[j] == null) {
          continue; // Skip this one.
        }
        // Schedule the operation to be performed on this member device.
        memberTarget = null;
        bRxMode = accessProps.getModeValue();
        if (j < sharedStreams.length) {
          targetVid = sharedStreams[j];
          // The member target starts from the original request and maps the slot's transmitter on
          // channels 0-4, plus 5 when the transmitter is dual-video, before the stream update and
          // status sync.
          memberTarget = new TxMappedDevice(operateParams);
          TransmitterDevice tx = dm.getTransmitter(targetVid);
          if (tx == null) {
            continue; // Skip a member whose transmitter is unknown.
          }
          memberTarget.setTX(1, tx);
          memberTarget.setTX(0, tx);
          memberTarget.setTX(2, tx);
          memberTarget.setTX(3, tx);
          memberTarget.setTX(4, tx);
          if (tx.isDualVideo()) {
            memberTarget.setTX(5, tx);
          }
          memberTarget.updateStreams(16);
          memberTarget.syncTxStatus(tx);
          // For a local location, the mode value comes from the member target's streams instead of
          // the caller's mode value.
          if (SessionUtils.isLocal(accessProps.getLocationId())) {
            bRxMode = memberTarget.getStreams();
          }
        }
        // Skip a local member without a target
        if (SessionUtils.isLocal(accessProps.getLocationId()) && memberTarget == null) {
          continue;
        }
        // The per-member mode is set on the object returned by copy(), not on accessProps itself.
        DeviceProperties accessProps2 = accessProps.copy();
        accessProps2.setModeValue(bRxMode);
        // Receivers reporting isMRReceiver are connected through connectWithStreams with their
        // working mode; all others take the generic execute path.
        if (rx.isMRReceiver()) {
          int mrMode = rx.getmrWorkingMode();
          // Working mode 1 is operated in mode 2
          if (rx.getmrWorkingMode() == 1) {
            mrMode = 2;
          }
          rx.connectWithStreams(accessProps2, memberTarget, 0, mrMode, 0);
        } else {
          rx.execute(accessProps2, memberTarget);
        }
      }
      // Stop after the first operated member if the connect rule is 2
      if (connectRule != null && connectRule.intValue() == 2) {
        break;
      }
    }
    return ResultCode.SUCCESS;
  }

}
