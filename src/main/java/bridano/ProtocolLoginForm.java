/*
 * Collects login details for a protocol picked from five options, with the selector at index 0,
 * one identity field at index 1, then the password field and an info text. Changing the protocol
 * swaps the identity field between a username field and a phone field. Submitting checks that
 * field against the chosen protocol, and only on success calls the stored listener with the stored
 * result code, after which the caller reads the values through the getters. Code 253 goes back,
 * and code 252 refreshes the country shown under a phone number.
 */
package bridano;

final class ProtocolLoginForm extends ChatCanvas {
  private SelectField protocolChoice;
  private TextField phoneField;
  private TextField usernameField;
  private TextField passwordField;

  private ResultListener listener;
  private int resultCode;
  private StyledText infoText;

  public ProtocolLoginForm(DisplayManager dm, ResultListener listener, int resultCode) {
    super(dm);

    this.listener = listener;
    this.resultCode = resultCode;

    setHeader(Localizer.get(7));

    addCommand(254, 5, 1);
    addCommand(253, 3, 2);

    protocolChoice = new SelectField(this, Localizer.get(8));
    protocolChoice.addOption("SyriaMoon", IconSet.getIcon(27));
    protocolChoice.addOption("Jabber", IconSet.getIcon(27));
    protocolChoice.addOption("Google Talk", IconSet.getIcon(27));
	protocolChoice.addOption("SIP phone", IconSet.getIcon(27));
    protocolChoice.addOption("Phone number", IconSet.getIcon(27));
    protocolChoice.mapAction(12, 251);
    // The second option is selected at start, and the onResult(251) call below then shows the
    // identity field that matches it.
    protocolChoice.selectByValue("Jabber");
    addItem(protocolChoice);

    // Built here but not added; code 251 inserts it at index 1 when a protocol other than the
    // phone-number one is chosen.
    usernameField = new TextField(this, "", "", 4);

    phoneField = new TextField(this, Localizer.get(9), "", 3);
    phoneField.mapAction(12, 252);
    // The phone field holds index 1 only until the constructor's call to onResult(251) removes
    // item 1 and inserts the field for the selected protocol.
    addItem(phoneField);

    passwordField = new TextField(this, Localizer.get(10), "", 0);
    addItem(passwordField);

	infoText = new StyledText(this, "", getFont());
    addItem(infoText);

    onResult(251);

    selectItem(0);
  }

  public final void onResult(int code) {
    if (code == 254) {
      // A phone number passes only if its digits have a known country prefix; an empty field is
      // rejected first with its own message.
      if (getProtocol().equals("Phone number") || getProtocol().equals("talkster")) {
        if (phoneField.getString().length() == 0) {
          phoneField.setFooterText(Localizer.get(11));
          phoneField.setFooterColor(0xFF0000);
          return;
        }

        String countryPrefix;
        if ((countryPrefix = Translator.findPrefix(StringUtil.getDigits(phoneField.getString()))).length() > 0) {
          this.listener.onResult(resultCode);
        } else {
          phoneField.setFooterText(Localizer.get(12));
          phoneField.setFooterColor(0xFF0000);
        }
      } else {
        // For the third and first options, a name that fails as typed is retried with that
        // option's domain suffix appended; if that passes, the field is rewritten with the suffix
        // before the listener is called.
        if (getProtocol().equals("Google Talk")) {
          if (StringUtil.isValidJid(usernameField.getString())) {
            this.listener.onResult(resultCode);
          } else if (StringUtil.isValidJid(usernameField.getString() + "@gmail.com")) {
            usernameField.setText(usernameField.getString() + "@gmail.com");
            this.listener.onResult(resultCode);
          } else {
            usernameField.setFooterColor(0xFF0000);
            if (usernameField.getString().length() == 0) {
              usernameField.setFooterText(Localizer.get(13));
            } else if (usernameField.getString().length() > 0) {
              usernameField.setFooterText(Localizer.get(15));
            }
          }
		} else if (getProtocol().equals("SyriaMoon")) {	
          if (StringUtil.isValidJid(usernameField.getString())) {
            this.listener.onResult(resultCode);
          } else if (StringUtil.isValidJid(usernameField.getString() + "@chat.example")) {
            usernameField.setText(usernameField.getString() + "@chat.example");
            this.listener.onResult(resultCode);
          } else {
            usernameField.setFooterColor(0xFF0000);
            if (usernameField.getString().length() == 0) {
              usernameField.setFooterText(Localizer.get(61));
            } else if (usernameField.getString().length() > 0) {
              usernameField.setFooterText(Localizer.get(230));
            }
          }
        } else {
          // The second and SIP options accept the name only as typed; the footer message depends
          // on the protocol and on whether the field is empty.
          if (StringUtil.isValidJid(usernameField.getString())) {
            this.listener.onResult(resultCode);
          } else {
            usernameField.setFooterColor(0xFF0000);
            if (getProtocol().equals("Jabber") && usernameField.getString().length() == 0) {
              usernameField.setFooterText(Localizer.get(60));
            } else if (getProtocol().equals("SIP phone") && usernameField.getString().length() == 0) {
              usernameField.setFooterText(Localizer.get(14));
            } else if (getProtocol().equals("Jabber") && usernameField.getString().length() > 0) {
              usernameField.setFooterText(Localizer.get(62));
            } else if (getProtocol().equals("SIP phone") && usernameField.getString().length() > 0) {
              usernameField.setFooterText(Localizer.get(16));
            }
          }
        }
      }
    } else if (code == 253) {
      goBack();
    } else if (code == 252) {
      phoneField.setFooterText("");

      // An empty field leaves the footer blank, with no error shown.
      if (phoneField.getString().length() > 0) {
        String phone = StringUtil.getDigits(phoneField.getString());
        String countryPrefix = Translator.findPrefix(phone);

        if (countryPrefix.length() > 0) {
          String countryName = Translator.lookup(countryPrefix);
          phoneField.setFooterText(Localizer.get(17) + " (" + countryPrefix + ") " + countryName);
          // A found prefix is shown in black, replacing any red set by an earlier error.
          phoneField.setFooterColor(0x000000);
        } else {
          phoneField.setFooterText(Localizer.get(12));
          phoneField.setFooterColor(0xFF0000);
        }
      }
    } else if (code == 251) {
      // swap the identity field shown below the protocol choice
      removeItem(1);
      usernameField.setFooterText("");
      phoneField.setFooterText("");

      if (getProtocol().equals("Phone number") || getProtocol().equals("talkster")) {
        insertItem(1, phoneField);
        infoText.setText(Localizer.get(18));

        // Re-running code 252 restores the country footer cleared just above when a number is
        // already typed.
        if (phoneField.getString().length() > 0) {
          onResult(252);
        }
      } else {
        if (getProtocol().equals("SyriaMoon")) {
          usernameField.setHint(Localizer.get(243));
          insertItem(1, usernameField);
          infoText.setText(Localizer.get(244));
        } else if (getProtocol().equals("Google Talk")) {
          usernameField.setHint(Localizer.get(19));
          insertItem(1, usernameField);
          infoText.setText(Localizer.get(20));
        } else if (getProtocol().equals("Jabber")) {
           usernameField.setHint(Localizer.get(52));
           insertItem(1, usernameField);
           infoText.setText(Localizer.get(245));
        } else if (getProtocol().equals("SIP phone")) {
          usernameField.setHint(Localizer.get(21));
          insertItem(1, usernameField);
          infoText.setText(Localizer.get(22));
        }
      }
      // Moves focus to the identity field just inserted.
      selectItem(1);
    } else {
      super.onResult(code);
    }
  }

  public final String getProtocol() {
	  return protocolChoice.getSelectedText();
  }

  public final String getUsername() {
	  // The name is returned in lower case, while the field keeps the case as typed.
	  return usernameField.getString().toLowerCase();
  }

  public final String getPhone() {
	  return StringUtil.getDigits(phoneField.getString());
  }

  public final String getPassword() {
	  return passwordField.getString();
  }
}
