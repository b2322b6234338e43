/*
 * Shows a vCard either as read-only text (command 0) or as editable fields with a photo, and
 * toVCard builds the XML back from the edited fields. The constructor reads each known element of
 * the parsed vCard into a field and decodes the embedded photo. fieldIndexes records where each
 * edit field sits so getFieldValue can read it back later. In edit mode the menu command opens a
 * popup whose entries save, pick a photo file through a FileBrowserForm or remove the photo; the
 * browser's result comes back to onResult as command 253.
 */
package bridano;

// vcard data
final class VCardForm
extends ChatCanvas
{
  private ResultListener listener;

  private int commandId;

  /**
   * Indexed by field number 1 to 17, with index 0 unused. A value of -1 means the field has no
   * edit item, as in read-only mode.
   */
  private int[] fieldIndexes; // field index in group items
  /**
   * Raw bytes of the current photo, which toVCard encodes; it is set only after the bytes decode
   * into an image.
   */
  private byte[] photo;
  private ImageItem imageItem;
  private StyledText statusText;
  private StyledText photoSizeText;
  /**
   * Item index of the image, used to focus it after a new photo loads.
   */
  private int imageIndex;
  private FileBrowserForm browser;


  public VCardForm(DisplayManager manager, ResultListener resultListener, int command, XmlParser vcard) {
    super(manager);
    fieldIndexes = new int[18]; // max == 17
    photo = null;
    imageIndex = 0;

    setHeader(Localizer.get(170));

    for (int i = 0; i < 18; ++i)
      fieldIndexes[i] = -1;

    listener = resultListener;
    commandId = command;
    addCommand(255, 1, 2);

    // Only editable forms get the menu command; a read-only form is paged instead.
    if (commandId != 0) {
      addCommand(252, 23, 1);
    } else {
      content.setPaged(true);
    }

    statusText = new StyledText(this, "");
    statusText.setColor(16711680);
    addItem(statusText);


    addField(Localizer.get(153), vcard.getChild("FN").readContent(), 1); // full name

    addField(Localizer.get(154), vcard.getChild("NICKNAME").readContent(), 2);
    addField(Localizer.get(155), vcard.getChild("BDAY").readContent(), 3); // date of birth

    // street
    addField(Localizer.get(156), vcard.getChild("ADR").getChild("STREET").readContent(), 6);
    // extended
    addField(Localizer.get(157), vcard.getChild("ADR").getChild("EXTADD").readContent(), 7);

    addField(Localizer.get(158), vcard.getChild("ADR").getChild("LOCALITY").readContent(), 4);
    addField(Localizer.get(159), vcard.getChild("ADR").getChild("REGION").readContent(), 5);
    addField(Localizer.get(160), vcard.getChild("ADR").getChild("PCODE").readContent(), 9);
    addField(Localizer.get(161), vcard.getChild("ADR").getChild("CTRY").readContent(), 8);

    addField(Localizer.get(162), vcard.getChild("ORG").getChild("ORGNAME").readContent(), 10);
    addField(Localizer.get(163), vcard.getChild("ORG").getChild("ORGUNIT").readContent(), 11);
    addField(Localizer.get(164), vcard.getChild("TITLE").readContent(), 12);
    addField(Localizer.get(165), vcard.getChild("ROLE").readContent(), 13);
    addField(Localizer.get(166), vcard.getChild("TEL").getChild("NUMBER").readContent(), 14);
    addField(Localizer.get(167), vcard.getChild("EMAIL").getChild("USERID").readContent(), 15);
    addField(Localizer.get(168), vcard.getChild("URL").readContent(), 16);
    addField(Localizer.get(169), vcard.getChild("DESC").readContent(), 17);

    // add image control item
    imageItem = new ImageItem(this, null, commandId != 0);
    imageIndex = addItem(imageItem);

    photoSizeText = new StyledText(this, "", StringUtil.newFontMetrics(8), 1);
    // In read-only mode neither the image outline nor the border of the size text is shown.
    photoSizeText.setShowBorder(commandId != 0);
    addItem(photoSizeText);


    byte[] photoBytes = null;

    try {
      // Any decoding failure is swallowed and leaves no photo.
      photoBytes = Base64.decode(vcard.getChild("PHOTO").getChild("BINVAL").readContent());
    } catch (Throwable e) {}

    SafeImage image;

    if (photoBytes != null && photoBytes.length > 0) {
      // photo is set only if the bytes form an image, so an undecodable PHOTO element is dropped
      // when the vCard is rebuilt.
      if ((image = SafeImage.fromBytes(photoBytes, 0, photoBytes.length)) != null) {
        imageItem.setImage(image);
        photo = photoBytes;
        photoSizeText.setText(StringUtil.formatKilobytes(photoBytes.length) + " Kb");
      }
    }
  }

  private String getFieldValue(int field) {

    int itemIndex = fieldIndexes[field];
    if (itemIndex >= 0) {
      FormItem item = content.getItem(itemIndex);

      // Only an item that reports key 25 as an action key is read as a TextField. Any other item,
      // and any field without an index, yields an empty string.
      if (item.isActionKey(25)) {
        TextField textField = (TextField) item;
        return textField.getString();
      }
    }
    return "";
  }

  private void addField(String label, String value, int field) {
    // Read-only mode skips empty values and shows the rest as "label value" text with no index.
    // getFieldValue then returns empty strings for every field.
    if (commandId == 0 && value.length() <= 0)
      return;

    if (commandId != 0) {
      int index = addItem(new TextField(this, label, value));
      fieldIndexes[field] = index;
    } else {
      value = label + " " + value;
      addItem(new StyledText(this, value, 0, false));
    }
  }

  public void onResult(int command) {
    if (command == 255) {
      goBack();
      return;
    }
    if (command == 254) {
      listener.onResult(commandId);
      return;
    }
    if (command == 252) {
      // Save is always offered; the file entries need the file API, and removing the photo also
      // needs a current photo.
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

    if (command == 251) {
      statusText.setText("");
      // The browser starts in the parent of the last used directory and answers with command 253,
      // which is handled below.
      browser = new FileBrowserForm(getNavigator(), StringUtil.getParentPath(SettingsStore.defaultDir), "", false, this, 253, 4);
      browser.show(this);
      return;
    } else if (command == 250) {
      photo = null;
      imageItem.setImage(null);
      photoSizeText.setText("");
      repaint();
      return;
    }
    if (command == 253) {
      String path = browser.getSelectedName();
      // A directory or an empty selection leaves the browser open.
      if (path.endsWith("/") || path.length() == 0) {
        return;
      }
      // The chosen file's folder becomes the new default directory and is saved only when it
      // changed.
      if (!StringUtil.getParentPath(path).equals(SettingsStore.defaultDir)) {
        SettingsStore.defaultDir = StringUtil.getParentPath(path);
        SettingsStore.saveSettings();
      }
      int size = 0;
      byte loaded = 0;
      byte[] data = null;
      FileInput input = null;


      // Files over 40960 bytes are refused; a zero or negative size means the file could not be
      // measured.
      if ((size = Platform.fileSize(path)) > 0 && size <= 40960) { // 40960 == 40Kb
        input = new FileInput();
        if (input.open(path) == 0) {
          data = new byte[size];
          // The image is taken only if the whole file was read, its leading bytes match a known
          // type and it decodes. Otherwise the photo stays as it was and the error line appears.
          if (input.read(data, 0, size) == size) {
            if (detectImageType(data).length() > 0) {
              SafeImage image;
              if ((image = SafeImage.fromBytes(data, 0, size)) != null) {
                imageItem.setImage(image);
                selectItem(imageIndex);
                photo = data;
                photoSizeText.setText(StringUtil.formatKilobytes(size) + " Kb");
                loaded = 1;
              }
            }
          }
        }
        input.close();
        if (loaded == 0) {
          statusText.setText(Localizer.get(249));
          selectItem(0);
        }
      }
      else {
        // A file that is too large gets message 248; an unreadable or empty file gets 249.
        statusText.setText(Localizer.get(size > 40960 ? 248 : 249));
        selectItem(0);
      }
      // Returns to this form whether or not the photo loaded.
      getNavigator().show(this);
      return;
    }
    super.onResult(command);
  }

  // get vcard code
  public String toVCard() {
    // Every element is written, empty ones included, with values escaped for XML.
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

    // The photo is written only when it encodes. TYPE is added only when detectImageType
    // recognises the bytes, which a photo read from the original vCard may not pass.
    if (photo != null) {
      char[] encoded = null;
      try {
        encoded = Base64.encode(photo);
      } catch (Throwable e) {}
      String type = detectImageType(photo);
      if (encoded != null) {
        parts = parts + "<PHOTO>";
        parts = parts + "<BINVAL>" + (new String(encoded)) + "</BINVAL>";
        if (type.length() > 0) {
          parts = parts + "<TYPE>" + type + "</TYPE>";
        }
        parts += "</PHOTO>";
      }
    }
    parts = parts + "</vCard>";
    return parts;
  }

  /**
   * Compares the leading bytes with fixed signatures and returns the matching MIME type, or an
   * empty string. At least 10 bytes are required because the JPEG test reads up to index 9.
   */
  private static String detectImageType(byte[] data) {
    if (data.length < 10) {
      return "";
    }
    // JPEG needs two marker bytes plus one of two four-byte tags at indexes 6 to 9.
    if (data[0] == -1 && data[1] == -40 && (data[6] == 74 && data[7] == 70 && data[8] == 73 && data[9] == 70 || data[6] == 69 && data[7] == 120 && data[8] == 105 && data[9] == 102)) {
      return "image/jpeg";
    }
    if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
      return "image/png";
    }
    if (data[0] == 71 && data[1] == 73 && data[2] == 70) {
      return "image/gif";
    }
    return "";
  }

}
