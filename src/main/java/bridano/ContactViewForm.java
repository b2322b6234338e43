package bridano;

// contactview
final class ContactViewForm extends ChatCanvas {
  
  private GroupKey contact;
  
  public ContactViewForm(DisplayManager displayManager, GroupKey var2, ResultListener resultListener, int id) {
    super(displayManager);
    setResultListener(resultListener);
    content.setReadOnly(true);
    contact = var2;
    setViewMode(1);
    titleBar.setStyle(0);
    // The second command uses the caller's id so its result listener can tell which form reported
    // it.
    addCommand(7566134, 1, 2);
    addCommand(id, 23, 1);
    showContact(var2);

    setSelected(0);
  }

  public void showContact(GroupKey var1) {
    contact = var1;

    setTitleWithIcon(var1.name, TitledRow.getKindIcon(var1.kind));

    String account = var1.account;
    String name = var1.name;
    String nick = var1.nick;
    String hash = StringUtil.formatHash(var1.hash);
    // The kind picks the localized subscription label; unknown kinds fall back to one default
    // text.
    String sub = Localizer.get(var1.kind == 1 ? 144 : (var1.kind == 4 ? 145 : (var1.kind == 3 ? 147 : (var1.kind == 5 ? 148 : (var1.kind == 2 ? 146 : 241)))));
    if (var1.statusMessage.length() > 0) {
      sub = sub + "\n" + var1.statusMessage;
    }
    String phone = Formats.formatNumber(var1.phone);
    String orig = null;
    String dest = Formats.formatNumber(var1.account);
    // Numbers found in the rooms table show cost and range instead of the hash, phone and nick.
    if (SettingsStore.rooms.containsKey(dest)) {
      String s = var1.role;
      String cost = Formats.formatCost(var1.cost);
      String range = Formats.formatRange(var1.range);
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
