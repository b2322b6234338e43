/*
 * Builds a paged disclaimer screen from every line of disclaimer-en.txt, with the given command
 * reporting to the given listener. Link parts of the text are collected in order as the selectable
 * targets of one collapsible item, while the other parts get emphasis styling.
 */
package bridano;

final class DisclaimerForm extends ChatCanvas {
  public DisclaimerForm(DisplayManager dm, ResultListener listener, int command) {
    super(dm);

setContentPaged(true);

    setListener(listener);

    setHeader(Localizer.get(272));
    addCommand(command, 273, 1);
    addCommand(7566134, 274, 2);

    String disclaimer = "";

    // load text from file
    String uri = Platform.getSeparator() + "disclaimer-en.txt";

    LineReader2 reader = new LineReader2();
    String[] buffer = new String[1];

    reader.open(uri);

    while (reader.readLine(buffer)) {
      disclaimer += buffer[0] + "\n";
    }

    reader.close();

    // display text
    TextFont font = getFont();
    ItemList text = new ItemList();
    ItemList links = new ItemList();

    ListItem2 item = new ListItem2(disclaimer, font, 0, 0);
    ItemList parts = TextLayout.splitLinks(item);

    for (int i = 0; i < parts.size(); i++) {
      ListItem2 part = (ListItem2) (parts.elementAt(i));

      if (part.linkType != 0) {
        // make sure links have a proper URI scheme
        String label = part.label.trim();

        // fix trailing punctuation
        if (label.endsWith(".") || label.endsWith(",")) {
          // Only one trailing mark is removed, so "abc.," becomes "abc.".
          label = label.substring(0, label.length() - 1);
        }

        if (part.linkType == 1 && (!label.toLowerCase().startsWith("http://") && !label.toLowerCase().startsWith("https://"))) {
          label = "http://" + label;
        }

        links.insertElementAt(label, links.size());

        part.fgColor = 0xFF;
        part.bgColor = 0xFF;

        text.addElement(part);
      } else {
        ItemList chunks = TextLayout.applyEmphasis(part);

        for (int j = 0; j < chunks.size(); j++) {
          text.addElement(chunks.elementAt(j));
        }
      }
    }

    TextLayout textLayout = new TextLayout(text);
    CollapsibleItem collapsible = new CollapsibleItem(this, textLayout, true);

    // The item becomes selectable only when at least one link was found.
    if (links.size() > 0) {
      collapsible.setItems(links);
      collapsible.setSelectable(true);
    }

    addItem(collapsible);
  }
}
