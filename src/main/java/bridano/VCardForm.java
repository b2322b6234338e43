package bridano;

import javax.microedition.lcdui.Displayable;

// vcard data
final class VCardForm
extends ChatCanvas
{
  /**
   * Form for the vCard; commandId 0 makes it read only, any other value makes it editable with a
   * Save command.
   */
  private ResultListener listener;

  private int commandId;

  /**
   * Maps a vCard field number (1 to 17) to its form item index; -1 means no editable item was
   * added, and getFieldValue then gives "".
   */
  private int[] fieldIndexes; // field index in group items
  private byte[] photo;
  private ImageItem imageItem;
  private StyledText statusText;
  private StyledText photoSizeText;
  private int imageIndex;
  private FileBrowserForm browser;


  public VCardForm(DisplayManager var1, ResultListener var2, int var3, XmlParser var4) {
    super(var1);
    // Slot 0 is unused, so 18 entries cover field numbers 1 to 17.
    fieldIndexes = new int[18]; // max == 17
    photo = null;
    imageIndex = 0;

    setHeader(Localizer.get(170));

    for (int var5 = 0; var5 < 18; ++var5)
      fieldIndexes[var5] = -1;

    listener = var2;
    commandId = var3;
    addCommand(255, 1, 2);

    if (commandId != 0) {
      addCommand(252, 23, 1);
    } else {
      content.setPaged(true);
    }

    statusText = new StyledText(this, "");
    statusText.setColor(16711680);
    addItem(statusText);


    addField(Localizer.get(153), var4.getChild("FN").readContent(), 1); // full name

    addField(Localizer.get(154), var4.getChild("NICKNAME").readContent(), 2);
    addField(Localizer.get(155), var4.getChild("BDAY").readContent(), 3); // date of birth

    // street
    addField(Localizer.get(156), var4.getChild("ADR").getChild("STREET").readContent(), 6);
    // extended
    addField(Localizer.get(157), var4.getChild("ADR").getChild("EXTADD").readContent(), 7);

    addField(Localizer.get(158), var4.getChild("ADR").getChild("LOCALITY").readContent(), 4);
    addField(Localizer.get(159), var4.getChild("ADR").getChild("REGION").readContent(), 5);
    addField(Localizer.get(160), var4.getChild("ADR").getChild("PCODE").readContent(), 9);
    addField(Localizer.get(161), var4.getChild("ADR").getChild("CTRY").readContent(), 8);

    addField(Localizer.get(162), var4.getChild("ORG").getChild("ORGNAME").readContent(), 10);
    addField(Localizer.get(163), var4.getChild("ORG").getChild("ORGUNIT").readContent(), 11);
    addField(Localizer.get(164), var4.getChild("TITLE").readContent(), 12);
    addField(Localizer.get(165), var4.getChild("ROLE").readContent(), 13);
    addField(Localizer.get(166), var4.getChild("TEL").getChild("NUMBER").readContent(), 14);
    addField(Localizer.get(167), var4.getChild("EMAIL").getChild("USERID").readContent(), 15);
    addField(Localizer.get(168), var4.getChild("URL").readContent(), 16);
    addField(Localizer.get(169), var4.getChild("DESC").readContent(), 17);

    // add image control item
    imageItem = new ImageItem(this, null, commandId != 0);
    imageIndex = addItem(imageItem);

    photoSizeText = new StyledText(this, "", StringUtil.newFontMetrics(8), 1);
    photoSizeText.setShowBorder(commandId != 0);
    addItem(photoSizeText);


    byte[] var7 = null;

    try {
      // Any failure to read or decode the photo is swallowed, leaving the form with no image.
      var7 = Base64.decode(var4.getChild("PHOTO").getChild("BINVAL").readContent());
    } catch (Throwable var9) {}

    SafeImage var8;

    if (var7 != null && var7.length > 0) {
      // The bytes are kept as the photo only if they decode to an image, so toVCard never sends
      // undecodable data back.
      if ((var8 = SafeImage.fromBytes(var7, 0, var7.length)) != null) {
        imageItem.setImage(var8);
        photo = var7;
        photoSizeText.setText(StringUtil.formatKilobytes(var7.length) + " Kb");
      }
    }
  }

  /**
   * Returns "" for fields that have no text field, such as every field in read-only mode.
   */
  private String getFieldValue(int var1) {

    int var2 = fieldIndexes[var1];
    if (var2 >= 0) {
      FormItem var3 = content.getItem(var2);

      if (var3.isActionKey(25)) {
        TextField var4 = (TextField) var3;
        return var4.getString();
      }
    }
    return "";
  }

  private void addField(String var1, String var2, int var3) {
    // Read-only mode skips empty fields entirely and shows label and value as one line of text.
    if (commandId == 0 && var2.length() <= 0)
      return;

    if (commandId != 0) {
      int var4 = addItem((FormItem) new TextField(this, var1, var2));
      fieldIndexes[var3] = var4;
    } else {
      var2 = var1 + " " + var2;
      addItem(new StyledText(this, var2, 0, false));
    }
  }

  public void onResult(int var1) {
    if (var1 == 255) {
      goBack();
      return;
    }
    if (var1 == 254) {
      listener.onResult(commandId);
      return;
    }
    if (var1 == 252) {
      mainList.clearItems();
      mainList.addItemFlagged(254, 5, false, 49);
      if (Settings.fileApiAvailable) {
        mainList.addItemFlagged(251, 246, false, 50);
        if (photo != null)
          mainList.addItemFlagged(250, 247, false, 51);
      }
      setPopupVisible(true, 0);
      return;
    }

    if (var1 == 251) {
      statusText.setText("");
      browser = new FileBrowserForm(getNavigator(), StringUtil.getParentPath(SettingsStore.defaultDir), "", false, this, 253, 4);
      browser.show((Displayable) this);
      return;
    } else if (var1 == 250) {
      photo = null;
      imageItem.setImage(null);
      photoSizeText.setText("");
      repaint();
      return;
    }
    if (var1 == 253) {
      String var2 = browser.getSelectedLabel();
      // A directory or empty selection is not a file to load, so nothing happens.
      if (var2.endsWith("/") || var2.length() == 0) {
        return;
      }
      // The chosen file's directory becomes the browser's starting directory next time and is
      // saved.
      if (!StringUtil.getParentPath(var2).equals(SettingsStore.defaultDir)) {
        SettingsStore.defaultDir = StringUtil.getParentPath(var2);
        SettingsStore.saveSettings();
      }
      int var3 = 0;
      byte var4 = 0;
      byte[] var5 = null;
      FileInput var6 = null;


      // Only files from 1 byte to 40960 bytes are accepted; a zero or failed size falls to the
      // generic error text and a larger one to the size message.
      if ((var3 = Platform.fileSize2(var2)) > 0 && var3 <= 40960) { // 40960 == 40Kb
        var6 = new FileInput();
        if (var6.open(var2) == 0) {
          var5 = new byte[var3];
          if (var6.read(var5, 0, var3) == var3) {
            // Before decoding, the header must match JPEG, PNG or GIF, so the saved TYPE is never
            // empty for a loaded file.
            if (detectImageType(var5).length() > 0) {
              SafeImage var7;
              if ((var7 = SafeImage.fromBytes(var5, 0, var3)) != null) {
                imageItem.setImage(var7);
                selectItem(imageIndex);
                photo = var5;
                photoSizeText.setText(StringUtil.formatKilobytes(var3) + " Kb");
                var4 = 1;
              }
            }
          }
        }
        var6.close();
        // Any failure after the size check leaves the previous photo in place and shows the error.
        if (var4 == 0) {
          statusText.setText(Localizer.get(249));
          selectItem(0);
        }
      }
      else {
        statusText.setText(Localizer.get(var3 > 40960 ? 248 : 249));
        selectItem(0);
      }
      getNavigator().show(this);
      return;
    }
    super.onResult(var1);
  }

  // get vcard code
  public String toVCard() {
    String parts = "<vCard xmlns=\'vcard-temp\'>";
    parts = parts + "<FN>" + StringUtil.escapeXml(getFieldValue(1)) + "</FN>";
    parts = parts + "<NICKNAME>" + StringUtil.escapeXml(getFieldValue(2)) + "</NICKNAME>";
    parts = parts + "<BDAY>" + StringUtil.escapeXml(getFieldValue(3)) + "</BDAY>";

    parts = parts + "<ADR>";
    parts = parts + "<LOCALITY>" + StringUtil.escapeXml(getFieldValue(4)) + "</LOCALITY>";
    parts = parts + "<STREET>" + StringUtil.escapeXml(getFieldValue(6)) + "</STREET>";
    parts = parts + "<EXTADD>" + StringUtil.escapeXml(getFieldValue(7)) + "</EXTADD>";
    parts = parts + "<REGION>" + StringUtil.escapeXml(getFieldValue(5)) + "</REGION>";
    parts = parts + "<PCODE>" + StringUtil.escapeXml(getFieldValue(9)) + "</PCODE>";
    parts = parts + "<CTRY>" + StringUtil.escapeXml(getFieldValue(8)) + "</CTRY>";
    parts += "</ADR>";

    parts += "<ORG>";
    parts = parts + "<ORGNAME>" + StringUtil.escapeXml(getFieldValue(10)) + "</ORGNAME>";
    parts = parts + "<ORGUNIT>" + StringUtil.escapeXml(getFieldValue(11)) + "</ORGUNIT>";
    parts += "</ORG>";

    parts = parts + "<TITLE>" + StringUtil.escapeXml(getFieldValue(12)) + "</TITLE>";
    parts = parts + "<ROLE>" + StringUtil.escapeXml(getFieldValue(13)) + "</ROLE>";

    parts = parts + "<TEL><NUMBER>" + StringUtil.escapeXml(getFieldValue(14)) + "</NUMBER></TEL>";
    parts = parts + "<EMAIL><USERID>" + StringUtil.escapeXml(getFieldValue(15)) + "</USERID></EMAIL>";
    parts = parts + "<URL>" + StringUtil.escapeXml(getFieldValue(16)) + "</URL>";
    parts = parts + "<DESC>" + StringUtil.escapeXml(getFieldValue(17)) + "</DESC>";

    if (photo != null) {
      char[] var2 = null;
      try {
        var2 = Base64.encode(photo);
      } catch (Throwable var25) {}
      String var3 = detectImageType(photo);
      if (var2 != null) {
        parts = parts + "<PHOTO>";
        parts = parts + "<BINVAL>" + (new String(var2)) + "</BINVAL>";
        if (var3.length() > 0) {
          parts = parts + "<TYPE>" + var3 + "</TYPE>";
        }
        parts += "</PHOTO>";
      }
    }
    parts = parts + "</vCard>";
    return parts;
  }

  /**
   * Checks the leading magic bytes; anything under 10 bytes or unmatched yields "".
   */
  private static String detectImageType(byte[] var0) {
    if (var0.length < 10) {
      return "";
    }
    if (var0[0] == -1 && var0[1] == -40 && (var0[6] == 74 && var0[7] == 70 && var0[8] == 73 && var0[9] == 70 || var0[6] == 69 && var0[7] == 120 && var0[8] == 105 && var0[9] == 102)) {
      return "image/jpeg";
    }
    if (var0[0] == -119 && var0[1] == 80 && var0[2] == 78 && var0[3] == 71) {
      return "image/png";
    }
    if (var0[0] == 71 && var0[1] == 73 && var0[2] == 70) {
      return "image/gif";
    }
    return "";
  }

}
