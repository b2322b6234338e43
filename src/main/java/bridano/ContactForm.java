/*
 * Confirmation screen that shows an avatar, the contact's name in bold and a localized question.
 * It carries two commands whose ids are supplied by the caller, so the given listener can tell
 * which one was chosen.
 */
package bridano;

final class ContactForm extends ChatCanvas
{

  public ContactForm(DisplayManager navigator, ResultListener listener, Contact contact, int save, int cancel)
  {
    super(navigator);
    setListener(listener);
    setContentAlignment(1);
    setHeader(Localizer.get(35));
    addCommand(save, 26, 1);
    addCommand(cancel, 27, 2);
    avatarItem = new ImageItem(this, IconSet.getIcon(36));
    addItem(avatarItem);
    contactItem = new StyledText(this, contact.name, getBoldFont(), 1);
    addItem(contactItem);
    questionItem = new StyledText(this, Localizer.get(36), 1);
    addItem(questionItem);
  }

  private StyledText questionItem;
  private StyledText contactItem;
  private ImageItem avatarItem;
}
