/*
 * Builds the account setup screen and handles every command it raises. The constructor adds, in
 * order, a status line, the account choice, username, password, a register checkbox, phone and
 * language fields, each prefilled from SettingsStore. onResult dispatches on command numbers: 254
 * validates the fields and saves them, 245 and 243 start a registration, and 242 takes a server
 * from a prompt. Sub-forms for the disclaimer, the server prompt, connection and credits are built
 * only when their command arrives, and they are given this form to report back to. Both the login
 * and the registration paths end in MainFlow.startConnection.
 */
package bridano;

final class AccountSetupForm extends ChatCanvas
{
  private DisclaimerForm disclaimerForm;

  private InputForm serverLookupForm;

  private ConnectionForm connectForm;

  private CreditsForm helpForm;

  private SelectField accountChoice;

  private SelectField languageChoice;

  private TextField usernameField;

  private TextField phoneField;

  private TextField passwordField;

  private CheckBoxItem registerCheck;

  private StyledText statusText;

  /**
   * Host for a registration. It is set from the account choice or from the server prompt, and an
   * empty value makes startConnection ask for one first.
   */
  private String pendingHost;

  public AccountSetupForm(DisplayManager displayManager)
  {
    super(displayManager);
    // The sub-forms start null and are created only by the commands that show them.
    pendingHost = "";
    helpForm = null;
    connectForm = null;
    serverLookupForm = null;
    disclaimerForm = null;
    setHeader("SyriaMoon");
    // refreshFields repeats these two calls, so any change here has to be made there as well.
    addCommand(254, 55, 2);
    addCommand(255, 23, 1);
    // The status line is added first, so it is item 0, which showErrorOn selects when an error has
    // no field to attach to.
    statusText = new StyledText(this, "", getSmallFont(), 1);
    statusText.setColor(16711680);
    addItem(statusText);
    accountChoice = new SelectField(this, Localizer.get(57));
    accountChoice.addOption("Google Talk", IconSet.getIcon(27));
    accountChoice.addOption("Jabber", IconSet.getIcon(27));
    accountChoice.addOption("SyriaMoon", IconSet.getIcon(27));
    accountChoice.mapAction(12, 252);
    // The stored account is preferred; with nothing stored the choice falls back to the Jabber
    // option.
    if (SettingsStore.account.length() != 0)
      accountChoice.selectByValue(SettingsStore.account);
    else
      accountChoice.selectByValue("Jabber");
    addItem(accountChoice);
    // The hint depends on the selected account, so this must come after the selection above.
    usernameField = new TextField(this, usernameHintFor(accountChoice.getSelectedText()), SettingsStore.username, 4);
    addItem(usernameField);
    passwordField = new TextField(this, Localizer.get(58), SettingsStore.password, 65536);
    addItem(passwordField);
    // The box starts unchecked, so the primary command stays 254 (save and log in) until command
    // 246 swaps it.
    registerCheck = new CheckBoxItem(this, Localizer.get(259), false);
    registerCheck.mapAction(12, 246);
    addItem(registerCheck);
    phoneField = new TextField(this, Localizer.get(59), SettingsStore.phone, 3);
    // Action 12 on the phone field raises command 253, which shows the matched country prefix
    // under the field.
    phoneField.mapAction(12, 253);
    addItem(phoneField);
    languageChoice = new SelectField(this, Localizer.get(103));
    // Changing the language raises command 241, which reloads the strings and relabels the form.
    languageChoice.mapAction(12, 241);
    KeyValueStore languages = Localizer.getLanguages();
    ItemList keys = languages.keysVector();
    // One option is added per language entry, and the stored language is selected
    // afterwards. If no entry matches, the selection stays wherever selectByName leaves it.
    for (int i = 0; i < keys.size(); i++)
    {
      String code = (String)keys.elementAt(i);
      languageChoice.addOptionWithIcon(code, (String)languages.getValue(code), IconSet.getIcon(27));
    }
    languageChoice.selectByName(SettingsStore.language);
    addItem(languageChoice);
  }

  /**
   * Labels and hints are read from Localizer only once, at construction, so after a language
   * switch this sets them again from the newly loaded strings.
   */
  private void refreshFields()
  {
    addCommand(254, 55, 2);
    addCommand(255, 23, 1);
    accountChoice.setLabel(Localizer.get(57));
    usernameField.setHint(usernameHintFor(accountChoice.getSelectedText()));
    passwordField.setHint(Localizer.get(58));
    registerCheck.setText(Localizer.get(259));
    phoneField.setHint(Localizer.get(59));
    languageChoice.setLabel(Localizer.get(103));
  }

  /**
   * Maps the displayed account name to its localized username hint; any other text gives an empty
   * hint.
   */
  private static String usernameHintFor(String accountType)
  {
    String label = "";
    if (accountType.equals("Google Talk"))
      label = Localizer.get(69);
    else if (accountType.equals("Jabber"))
      label = Localizer.get(52);
    else if (accountType.equals("SyriaMoon"))
      label = Localizer.get(70);
    return label;
  }

  /**
   * The commands come from the menus, the items' mapped actions and the sub-forms; any number not
   * handled here goes to ChatCanvas.
   */
  public final void onResult(int command)
  {
    if (command == 255)
    {
      // Builds the popup menu whose three entries raise 249, 248 and 251 when picked.
      mainList.clearItems();
      mainList.addItemFlagged(249, 56, false, 50);
      mainList.addItemFlagged(248, 6, false, 53);
      mainList.addItemFlagged(251, 25, false, 57);
      setPopupVisible(true, 0);
    }
    else if (command == 245)
    {
      // Registration on first run shows the disclaimer first, and it returns 243, which picks the
      // host the same way the else branch does.
      if (SettingsStore.firstRun)
        showDisclaimer(243);
      else
      {
        String account = accountChoice.getSelectedText();
        pendingHost = ((account.equals("SyriaMoon")) ? "syriamoon.org" : "");
        startConnection();
      }
    }
    else if (command == 242)
    {
      // An empty answer from the prompt leaves the form as it is, without connecting.
      pendingHost = serverLookupForm.getServer();
      if (pendingHost.length() > 0)
        startConnection();
    }
    else if (command == 254)
    {
      statusText.setText("");
      accountChoice.setFooterText("");
      usernameField.setFooterText("");
      passwordField.setFooterText("");
      String account = accountChoice.getSelectedText();
      String username = usernameField.getString();
      String password = passwordField.getString();
      String phone = phoneField.getString();
      String language = languageChoice.getSelectedValue();

      // The first failing check wins, and its message is attached to the field at fault. For
      // example, Jabber with an empty username gets message 60, not the generic 61, because the
      // Jabber check comes first.
      if ((account.equals("Jabber")) && (username.length() == 0))
        showErrorOn(Localizer.get(60), usernameField);
      else if (username.length() == 0)
        showErrorOn(Localizer.get(61), usernameField);
      else if ((account.equals("Jabber")) && (!StringUtil.isValidAccount(username, account)))
        showErrorOn(Localizer.get(62), usernameField);
      else if ((account.equals("SyriaMoon")) && (!StringUtil.isValidAccount(username, account)))
        showErrorOn(Localizer.get(63), usernameField);
      else if ((account.equals("Google Talk")) && (!StringUtil.isValidAccount(username, account)))
        showErrorOn(Localizer.get(64), usernameField);
      else if (password.length() == 0)
        showErrorOn(Localizer.get(65), passwordField);
      else if (!StringUtil.isPrintableAscii(password))
        showErrorOn(Localizer.get(66), passwordField);
      else if (phone.length() == 0)
        showErrorOn(Localizer.get(67), phoneField);
      else if (Translator.findPrefix(StringUtil.getDigits(phone)).length() == 0)
        showErrorOn(Localizer.get(68), phoneField);
      else
      {
        // A plain login clears any pending registration before the settings are saved.
        SettingsStore.registerNew = false;
        SettingsStore.registrationData = "";
        SettingsStore.username = username;
        SettingsStore.password = password;
        SettingsStore.account = account;
        SettingsStore.phone = StringUtil.getDigits(phone);
        SettingsStore.language = language;
        SettingsStore.saveSettings();
        // On first run the disclaimer is shown and returns 244, which opens the chat list, so the
        // chat list is opened either way once the settings are saved.
        if (!SettingsStore.firstRun)
          openChatList();
        else
          showDisclaimer(244);
      }
    }
    else if (command == 252)
    {
      // Only the username hint follows the account type; the entered text is kept.
      usernameField.setHint(usernameHintFor(accountChoice.getSelectedText()));
      repaint();
    }
    else if (command == 241)
    {
      // Loads the strings for the chosen language code before relabelling, because refreshFields
      // reads them from Localizer.
      Localizer.load(languageChoice.getSelectedValue());
      refreshFields();
    }
    else if (command == 244)
    {
      openChatList();
    }
    else if (command == 243)
    {
      String account = accountChoice.getSelectedText();
      pendingHost = ((account.equals("SyriaMoon")) ? "syriamoon.org" : "");
      startConnection();
    }
    else if (command == 249)
    {
      // A new form is built on each request, so it always gets the account type currently
      // selected.
      connectForm = new ConnectionForm(getNavigator(), accountChoice.getSelectedText());
      connectForm.show(this);
    }
    else if (command == 248)
    {
      helpForm = new CreditsForm(getNavigator());
      helpForm.show(this);
    }
    else if (command == 251)
    {
      Platform.exitApp();
    }
    else if (command == 246)
    {
      // The register box swaps the primary command: checked installs 245 (register), unchecked
      // installs 254 (save and log in).
      if (registerCheck.isChecked())
        addCommand(245, 191, 3);
      else
      {
        addCommand(254, 55, 3);
      }
    }
    else if (command == 253)
    {
      // An empty phone field leaves its footer unchanged.
      if (phoneField.getString().length() > 0)
      {
        String phone = StringUtil.getDigits(phoneField.getString());
        String prefix = Translator.findPrefix(phone);
        if (prefix.length() > 0)
        {
          String country = Translator.lookup(prefix);
          // The footer shows the matched prefix and the name Translator gives for it.
          phoneField.setFooterText(Localizer.get(17) + " (" + prefix + ") " + country);
          phoneField.setFooterColor(0);
        }
        else
        {
          phoneField.setFooterText(Localizer.get(68));
          phoneField.setFooterColor(16711680);
        }
      }
    }
    else
      super.onResult(command);
  }

  /**
   * Applies the reloaded font to the account choice and the three text fields.
   */
  public final void reloadFont()
  {
    super.reloadFont();
    accountChoice.setStyle(font);
    usernameField.setFont(font);
    passwordField.setFont(font);
    phoneField.setFont(font);
  }

  /**
   * The disclaimer returns the given command, 243 or 244, to this form.
   */
  private void showDisclaimer(int command)
  {
    disclaimerForm = new DisclaimerForm(getNavigator(), this, command);
    disclaimerForm.show(this);
  }

  private static void openChatList()
  {
    MainFlow.startConnection();
  }

  /**
   * With a host known, it marks a new registration for that host, saves, and opens the chat list.
   */
  private void startConnection()
  {
    // without a known server the user is asked for one first
    if (pendingHost.length() == 0)
    {
      serverLookupForm = new InputForm(getNavigator(), this, 242);
      serverLookupForm.show(this);
    }
    else
    {
      // The settings are saved before the chat list opens, so the registration flags are stored
      // before the connection starts.
      SettingsStore.account = accountChoice.getSelectedText();
      SettingsStore.registerNew = true;
      SettingsStore.registrationData = "";
      SettingsStore.registrationHost = pendingHost;
      SettingsStore.saveSettings();
      openChatList();
    }
  }

  /**
   * With no field given, the message always goes to the status line.
   */
  public final void showError(String message)
  {
    showErrorOn(message, null);
  }

  // marks the given field with the error, otherwise shows it in the status line
  private void showErrorOn(String message, FormItem field)
  {
    if (field != null)
    {
      // The field is found by identity among the form's items; if it is not on the form, the
      // status line is used.
      for (int i = 0; i < getItemCount(); i++)
      {
        FormItem item = getItem(i);
        if (item == field)
        {
          // The action key decides which cast is used; a matched item with neither key is skipped,
          // so the message goes to the status line.
          if (item.isActionKey(25))
          {
            ((TextField)item).setFooterText(message);
            ((TextField)item).setFooterColor(16711680);
          }
          else if (item.isActionKey(23))
          {
            ((SelectField)item).setFooterText(message);
            ((SelectField)item).setFooterColor(16711680);
          }
          else
            continue;
          // Selects the failing item so the user lands on the field that needs fixing.
          selectItem(i);
          repaint();
          return;
        }
      }

    }
    statusText.setText(message);
    selectItem(0);
    repaint();
  }
}
