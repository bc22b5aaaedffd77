/*
 * Supplies a fixed array of member IDs to MultiViewOperation; getMemberIds returns the array given
 * at construction.
 */
package app.layout;

import com.obterel.KX.manager.devices.GroupMemberProvider;

class MemberIdList implements GroupMemberProvider {
  final String[] ids;
  private final String[] idsCopy;

  MemberIdList(String[] ids) {
    this.ids = ids;
    this.idsCopy = this.ids;
  }

  @Override
  public String[] getMemberIds() {
    return idsCopy;
  }
}
