/*
 * Shows one contact's details as a single paged text block under a header with the contact's name
 * and status icon. The constructor registers the listener and two commands, then calls
 * showContact, which can be called again later to replace the text; getContact returns whichever
 * contact was shown last.
 */
package bridano;

// contactview
final class ContactViewForm extends ChatCanvas {
  
  private Contact contact;
  
  public ContactViewForm(DisplayManager displayManager, Contact item, ResultListener resultListener, int id) {
    super(displayManager);
    setListener(resultListener);
    content.setPaged(true);
    contact = item;
    setContentAlignment(1);
    headerBar.setAlignment(0);
    addCommand(7566134, 1, 2);
    addCommand(id, 23, 1);
    showContact(item);

    selectItem(0);
  }

  public void showContact(Contact item) {
    contact = item;

    setHeader(item.name, TitledRow.getKindIcon(item.status));

    String account = item.jid;
    String name = item.name;
    String group = item.group;
    String resource = StringUtil.getResource(item.fullJid);
    // Each status code from 1 to 5 picks its own localized label, and any other code falls back to
    // string 241. A non-empty status message is added on the next line.
    String status = Localizer.get(item.status == 1 ? 144 : (item.status == 4 ? 145 : (item.status == 3 ? 147 : (item.status == 5 ? 148 : (item.status == 2 ? 146 : 241)))));
    if (item.statusText.length() > 0) {
      status = status + "\n" + item.statusText;
    }
    // extraText starts as the priority. The plain-contact branch embeds it in detailText and then
    // reuses extraText for the group section.
    String extraText = String.valueOf(item.priority);
    String nameText = null;
    String detailText = XmppSession2.toBareJid(item.jid);
    // Room occupants (bare JID in the rooms table) show affiliation and role instead of the resource, priority and group.
    if (SettingsStore.rooms.containsKey(detailText)) {
      String realJid = item.realJid;
      String affiliation = XmppSession2.affiliationName(item.affiliation);
      String role = XmppSession2.roleName(item.role);
      nameText = Localizer.get(237) + ":" + "\n" + name + "\n " + "\n";
      // The text ends with the role label. extraText = role then supplies its value when the three
      // parts are joined below. The realJid section appears only when realJid is non-empty.
      detailText = Localizer.get(238) + ":" + "\n" + detailText + "\n " + (realJid.length() > 0 ? "\n" + Localizer.get(52) + "\n" + realJid + "\n " : "") + "\n" + Localizer.get(54) + ":" + "\n" + status + "\n " + "\n" + Localizer.get(239) + ":" + "\n" + affiliation + "\n " + "\n" + Localizer.get(240) + ":" + "\n";
      extraText = role;
    }
    else {
      
      nameText = Localizer.get(235) + ":" + "\n" + name + "\n " + "\n";
      detailText = Localizer.get(52) + "\n" + account + "\n " + "\n" + Localizer.get(53) + "\n" + resource + "\n " + "\n" + Localizer.get(54) + ":" + "\n" + status + "\n " + "\n" + Localizer.get(236) + ":" + "\n" + extraText + "\n ";
      // With an empty group nothing is appended, so the text ends right after the priority, for
      // example "...:\n5\n ".
      extraText = group.length() > 0 ? "\n" + Localizer.get(143) + ":" + "\n" + group : "";

    }
    nameText = (nameText + detailText + extraText);

    // Old content is removed first so that repeated calls leave exactly one text item.
    clearItems();
    addItem(new StyledText(this, nameText, 1, false));
    repaint();
  }

  public Contact getContact() {
    return contact;
  }
}
