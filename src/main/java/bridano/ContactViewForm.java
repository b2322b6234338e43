package bridano;

// contactview
final class ContactViewForm extends ChatCanvas {
  
  private GroupKey contact;
  
  public ContactViewForm(DisplayManager displayManager, GroupKey var2, ResultListener resultListener, int id) {
    super(displayManager);
    setListener(resultListener);
    content.setPaged(true);
    contact = var2;
    setContentAlignment(1);
    headerBar.setAlignment(0);
    // The second command uses the caller's id so its result listener can tell which form reported
    // it.
    addCommand(7566134, 1, 2);
    addCommand(id, 23, 1);
    showContact(var2);

    selectItem(0);
  }

  public void showContact(GroupKey var1) {
    contact = var1;

    setHeader(var1.name, TitledRow.getKindIcon(var1.status));

    String account = var1.jid;
    String name = var1.name;
    String nick = var1.group;
    String hash = StringUtil.getResource(var1.fullJid);
    // The kind picks the localized subscription label; unknown kinds fall back to one default
    // text.
    String sub = Localizer.get(var1.status == 1 ? 144 : (var1.status == 4 ? 145 : (var1.status == 3 ? 147 : (var1.status == 5 ? 148 : (var1.status == 2 ? 146 : 241)))));
    if (var1.statusText.length() > 0) {
      sub = sub + "\n" + var1.statusText;
    }
    String phone = String.valueOf(var1.priority);
    String orig = null;
    String dest = XmppSession2.toBareJid(var1.jid);
    // Room occupants (bare JID in the rooms table) show affiliation and role instead of the resource, priority and group.
    if (SettingsStore.rooms.containsKey(dest)) {
      String s = var1.realJid;
      String cost = XmppSession2.affiliationName(var1.affiliation);
      String range = XmppSession2.roleName(var1.role);
      orig = Localizer.get(237) + ":" + "\n" + name + "\n " + "\n";
      dest = Localizer.get(238) + ":" + "\n" + dest + "\n " + (s.length() > 0 ? "\n" + Localizer.get(52) + "\n" + s + "\n " : "") + "\n" + Localizer.get(54) + ":" + "\n" + sub + "\n " + "\n" + Localizer.get(239) + ":" + "\n" + cost + "\n " + "\n" + Localizer.get(240) + ":" + "\n";
      phone = range;
    }
    else {
      
      orig = Localizer.get(235) + ":" + "\n" + name + "\n " + "\n";
      dest = Localizer.get(52) + "\n" + account + "\n " + "\n" + Localizer.get(53) + "\n" + hash + "\n " + "\n" + Localizer.get(54) + ":" + "\n" + sub + "\n " + "\n" + Localizer.get(236) + ":" + "\n" + phone + "\n ";
      phone = nick.length() > 0 ? "\n" + Localizer.get(143) + ":" + "\n" + nick : "";

    }
    orig = (orig + dest + phone);

    clearItems();
    addItem(new StyledText(this, orig, 1, false));
    repaint();
  }

  public GroupKey getContact() {
    return contact;
  }
}
