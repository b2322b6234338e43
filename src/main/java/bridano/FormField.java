/*
 * Builds one data-form field from a parsed XML field element, chooses a UI control for its type,
 * and wraps that control. The constructor reads the type, var, label and desc, collects option and
 * value children, and then creates a checkbox, styled text, a hidden placeholder, a multi-choice
 * list, a select field or a text field. Layout, drawing, input and container calls go to the
 * wrapped control: it is tested against a fixed series of isActionKey ids and cast to the matching
 * class. toString and getValue read the current state back from the control, except that hidden
 * fields report their stored first value. createAppearance turns fixed text into a CollapsibleItem
 * with optional link detection, emphasis and collapsing, and maps its actions to linkCommand or
 * collapseCommand.
 */
package bridano;

final class FormField extends FormItem {

	/**
	 * Set once in the constructor and read by every forwarding method; it stays null when the
	 * constructor reaches its final return.
	 */
	private FormItem control;

	// String values
	private String hiddenValue;
	/**
	 * The "var" attribute; when it is empty, toString yields "" and getValue returns "".
	 */
	private String variable;

	// Integer values
	private int fieldType;
	/**
	 * Action id that createAppearance maps to buttons 1, 4 and 5 when the fixed text holds links;
	 * a value of zero or below maps nothing.
	 */
	private int linkCommand;
	/**
	 * Action id mapped the same way for collapsible fixed text without links, and only when a
	 * collapse limit was given.
	 */
	private int collapseCommand;

	// Boolean values
	private boolean required;

	/**
	 * Available field types.
	 */
	static final int TYPE_UNKNOWN = 0,
					TYPE_BOOLEAN = 1,
					TYPE_FIXED = 2,
					TYPE_HIDDEN = 3,
					TYPE_JID_MULTI = 4,
					TYPE_JID_SINGLE = 5,
					TYPE_LIST_MULTI = 6,
					TYPE_LIST_SINGLE = 7,
					TYPE_TEXT_MULTI = 8,
					TYPE_TEXT_PRIVATE = 9,
					TYPE_TEXT_SINGLE = 10;

	/**
	 * A type above TYPE_UNKNOWN overrides the element's "type" attribute, so a caller passing 8
	 * gets a multi-line text field even when the attribute says "boolean"; passing 0 lets the
	 * element decide.
	 */
	public FormField(final GameScreen container,
			final XmlParser element, final int type,
			final int linkCommand, final int collapseCommand) {
		super(container);

		this.linkCommand = linkCommand;
		this.collapseCommand = collapseCommand;

		ItemList values = new ItemList();
		ItemList options = new ItemList();
		XmlParser child;
		String label;
		String description;
		String defaultValue;

		// parseType never returns TYPE_UNKNOWN, so an unrecognised attribute becomes a single-line
		// text field; only a caller-given id above TYPE_TEXT_SINGLE matches none of the branches
		// below.
		fieldType = (type > TYPE_UNKNOWN) ? type :
			parseType(element.getAttribute("type"));
		variable = element.getAttribute("var");
		// The field is required when the "required" child's string form is non-empty.
		required = (element.getChild("required").toString().length() > 0);
		label = element.getAttribute("label");
		description = element.getChild("desc").readContent();

		// Load values and options
		child = new XmlParser();
		// Resets the child cursor before every child is walked with nextChild, after the getChild
		// lookups above.
		element.resetMark();
		// Only direct option and value children are collected, in document order, and anything
		// else is ignored; an option's value comes from its own nested value child.
		while (element.nextChild(child)) {
			if (child.readName().equals("option")) {
				options.addElement(new NamedValue(
						child.getAttribute("label"),
						child.getChild("value").readContent()));
			} else if (child.readName().equals("value")) {
				values.addElement(child.readContent());
			}
		}

		// Single-valued controls use only the first value child as their default, while multi
		// lists below check against all of them.
		defaultValue = (values.size() > 0) ? ((String) values.elementAt(0)) : "";

		// Create form field
		if (fieldType == TYPE_BOOLEAN) { // Single Checkbox
			// Checked only when the default is exactly "true" or "1"; any other text, including
			// "", leaves it unchecked.
			control = new CheckBoxItem(container, label,
					defaultValue.equals("true") || defaultValue.equals("1"));
		} else if (fieldType == TYPE_FIXED) { // Text appearance
			control = createAppearance(container, element, defaultValue);
		} else if (fieldType == TYPE_HIDDEN) {
			hiddenValue = defaultValue;
			// A hidden field still gets an empty StyledText so that the forwarding methods have a
			// control to size and draw.
			control = new StyledText(container, "");
		} else if (fieldType == TYPE_JID_MULTI || fieldType == TYPE_LIST_MULTI) {
			control = new MultiChoiceList(container, label);

			// Walking the options backwards and inserting each at index 0 keeps document order:
			// for A, B, C it inserts C, then B before C, then A before B. An option starts checked
			// when its value equals any value child.
			for (int i = options.size() - 1; i >= 0; i--) {
				NamedValue opt = (NamedValue) options.elementAt(i);
				String v = opt.getValue();
				boolean checked = false;
				for (int k = values.size() - 1; k >= 0; k--) {
					if (v.equals((String) values.elementAt(k))) {
						checked = true;
						break;
					}
				}
				((MultiChoiceList) control).insertOption(0, v, opt.getDisplayName(), checked);
			}
			((MultiChoiceList) control).updateSummary();

			// Only jid-multi gets this extra entry with value ">...", added after the parsed
			// options.
			if (fieldType == TYPE_JID_MULTI) {
				((MultiChoiceList) control).addOptionWithIcon(">...",
						Localizer.get(95) + " JID ...",
						IconSet.getIcon(27));
			}

			if (description.length() > 0) {
				((MultiChoiceList) control).setFooterText(description);
			}
		} else if (fieldType == TYPE_LIST_SINGLE) {
			control = new SelectField(container, label);

			for (int i = options.size() - 1; i >= 0; i--) {
				NamedValue opt = (NamedValue) options.elementAt(i);
				String v = opt.getValue();
				((SelectField) control).insertOption(0, v,
						opt.getDisplayName());
			}
			((SelectField) control).selectByName(defaultValue);

			if (description.length() > 0) {
				((SelectField) control).setFooterText(description);
			}
		} else if (fieldType == TYPE_TEXT_MULTI) {
			control = new TextField(container, label, defaultValue, 0, 3);
			if (description.length() > 0) {
				((TextField) control).setFooterText(description);
			}
		} else if (fieldType == TYPE_TEXT_PRIVATE) {
			control = new TextField(container, label, defaultValue, 65536);
			if (description.length() > 0) {
				((TextField) control).setFooterText(description);
			}
		} else if (fieldType == TYPE_TEXT_SINGLE || fieldType == TYPE_JID_SINGLE) {
			// Determine text field mode
			int constraint = 0;

			// Adds bit 4 to the constraint only for these two variable names; other single-line
			// fields keep 0.
			if (variable.equals("username") || variable.equals("email")) {
				constraint |= 4;
			}

			control = new TextField(container, label, defaultValue, constraint);
			if (description.length() > 0) {
				((TextField) control).setFooterText(description);
			}
		} else {
			// Reached only for a caller-given type above TYPE_TEXT_SINGLE, which leaves control
			// null.
			return; // Unknown field type
		}
	}

	/**
	 * Create a string representation of this object and it's contents. The data
	 * is formatted as a <field> XML element.
	 */
	public final String toString() {
		// Each output value is escaped with StringUtil.escapeXml, and a field with an empty var
		// yields "". For example, a list-multi field "x" with B and C checked gives field var='x'
		// holding a value element for B and one for C, in keysVector order.
		String out = "";

		if (variable.length() > 0) { // Variable is required
			out += "<field var='" + StringUtil.escapeXml(variable) + "'>";
			ItemList values;
			KeyValueStore selectedValues;
			String value = null;

			// The ids are tested in this order, and the first one the control answers true for
			// decides the cast.
			if (control.isActionKey(25)) {
				value = ((TextField) control).getString();
				out += "<value>" + StringUtil.escapeXml(value) + "</value>";
			} else if (control.isActionKey(26)) {
				selectedValues = ((MultiChoiceList) control).getSelectedValues();
				values = selectedValues.keysVector();

				for (int i = 0; i < values.size(); i++) {
					value = (String) values.elementAt(i);

					// getSelectedValues maps every option value to a Boolean, and only entries
					// mapped to true are written.
					if (((Boolean) selectedValues.getValue(value)).booleanValue()) {
						out += "<value>" + StringUtil.escapeXml(value) + "</value>";
					}
				}
			} else if (control.isActionKey(23)) {
				value = ((SelectField) control).getSelectedValue();
				out += "<value>" + StringUtil.escapeXml(value) + "</value>";
			} else if (control.isActionKey(5)) {
				// A checkbox is written as "1" or "0", never "true" or "false", though the
				// constructor accepts both.
				value = (((CheckBoxItem) control).isChecked()) ? "1" : "0";
				out += "<value>" + StringUtil.escapeXml(value) + "</value>";
			}

			// Set hidden value
			if (fieldType == TYPE_HIDDEN) {
				value = hiddenValue;
				out += "<value>" + StringUtil.escapeXml(value) + "</value>";
			}

			out += "</field>";
		}

		return out;
	}

	/**
	 * Returns an integer representation of a type for a form field.
	 * @param type the form field type as a string
	 * @return the integer representation value
	 */
	static private int parseType(final String type) {
		// String.equals is case-sensitive, so "Boolean" or an empty string falls through to
		// TYPE_TEXT_SINGLE.
		return type.equals("boolean")         ? TYPE_BOOLEAN :
			   type.equals("fixed")           ? TYPE_FIXED :
			   type.equals("hidden")          ? TYPE_HIDDEN :
			   type.equals("jid-multi")       ? TYPE_JID_MULTI :
			   type.equals("jid-single")      ? TYPE_JID_SINGLE :
			   type.equals("list-multi")      ? TYPE_LIST_MULTI :
			   type.equals("list-single")     ? TYPE_LIST_SINGLE :
			   type.equals("text-multi")      ? TYPE_TEXT_MULTI :
			   type.equals("text-private")    ? TYPE_TEXT_PRIVATE :
			   TYPE_TEXT_SINGLE; // Also default value
	}

	// The calls below are passed on to the wrapped control, chosen by its type id
	public final void drawItem(final Graphics2 g, final boolean focused) {
		// A control that answers true to none of these ids draws nothing.
		if (control.isActionKey(25)) {
			((TextField) control).drawItem(g, focused);
		} else if (control.isActionKey(26)) {
			((MultiChoiceList) control).drawItem(g, focused);
		} else if (control.isActionKey(23)) {
			((SelectField) control).drawItem(g, focused);
		} else if (control.isActionKey(3)) {
			((StyledText) control).drawItem(g, focused);
		} else if (control.isActionKey(5)) {
			((CheckBoxItem) control).drawItem(g, focused);
		} else if (control.isActionKey(32)) {
			((CollapsibleItem) control).drawItem(g, focused);
		}
	}

	public final int getHeight() {
		if (control.isActionKey(25)) {
			return ((TextField) control).getHeight();
		} else if (control.isActionKey(26)) {
			return ((MultiChoiceList) control).getHeight();
		} else if (control.isActionKey(23)) {
			return ((SelectField) control).getHeight();
		} else if (control.isActionKey(3)) {
			return ((StyledText) control).getHeight();
		} else if (control.isActionKey(5)) {
			return ((CheckBoxItem) control).getHeight();
		} else if (control.isActionKey(32)) {
			return ((CollapsibleItem) control).getHeight();
		}

		// Zero when no id matches, so such a field takes no vertical space.
		return 0;
	}

	public final void setSize(final int width, final int height) {
		if (control.isActionKey(25)) {
			((TextField) control).setSize(width, height);
		} else if (control.isActionKey(26)) {
			((MultiChoiceList) control).setSize(width, height);
		} else if (control.isActionKey(23)) {
			((SelectField) control).setSize(width, height);
		} else if (control.isActionKey(3)) {
			((StyledText) control).setSize(width, height);
		} else if (control.isActionKey(5)) {
			((CheckBoxItem) control).setSize(width, height);
		} else if (control.isActionKey(32)) {
			((CollapsibleItem) control).setSize(width, height);
		}
	}

	/**
	 * FormField itself answers true for 27 and otherwise defers to FormItem; the forwarding
	 * methods ask the control, not this object.
	 */
	public final boolean isActionKey(final int key) {
		return ((27 == key) ? true : super.isActionKey(key));
	}

	/**
	 * Only the control receives the new parent, since this override never calls FormItem's
	 * version.
	 */
	public final void setContainer(final GameScreen parent) {
		if (control.isActionKey(25)) {
			((TextField) control).setContainer(parent);
		} else if (control.isActionKey(26)) {
			((MultiChoiceList) control).setContainer(parent);
		} else if (control.isActionKey(23)) {
			((SelectField) control).setContainer(parent);
		} else if (control.isActionKey(3)) {
			((StyledText) control).setContainer(parent);
		} else if (control.isActionKey(5)) {
			((CheckBoxItem) control).setContainer(parent);
		} else if (control.isActionKey(32)) {
			((CollapsibleItem) control).setContainer(parent);
		}
	}

	public final GameScreen getContainer() {
		if (control.isActionKey(25)) {
			return ((TextField) control).getContainer();
		} else if (control.isActionKey(26)) {
			return ((MultiChoiceList) control).getContainer();
		} else if (control.isActionKey(23)) {
			return ((SelectField) control).getContainer();
		} else if (control.isActionKey(3)) {
			return ((StyledText) control).getContainer();
		} else if (control.isActionKey(5)) {
			return ((CheckBoxItem) control).getContainer();
		} else if (control.isActionKey(32)) {
			return ((CollapsibleItem) control).getContainer();
		}

		// null when the control matches none of the ids.
		return null;
	}

	/**
	 * Button mappings live on the control, so getAction below reads back what this stored.
	 */
	public final void mapAction(final int button, final int action) {
		if (control.isActionKey(25)) {
			((TextField) control).mapAction(button, action);
		} else if (control.isActionKey(26)) {
			((MultiChoiceList) control).mapAction(button, action);
		} else if (control.isActionKey(23)) {
			((SelectField) control).mapAction(button, action);
		} else if (control.isActionKey(3)) {
			((StyledText) control).mapAction(button, action);
		} else if (control.isActionKey(5)) {
			((CheckBoxItem) control).mapAction(button, action);
		} else if (control.isActionKey(32)) {
			((CollapsibleItem) control).mapAction(button, action);
		}
	}

	public final int getAction(final int button) {
		if (control.isActionKey(25)) {
			return ((TextField) control).getAction(button);
		} else if (control.isActionKey(26)) {
			return ((MultiChoiceList) control).getAction(button);
		} else if (control.isActionKey(23)) {
			return ((SelectField) control).getAction(button);
		} else if (control.isActionKey(3)) {
			return ((StyledText) control).getAction(button);
		} else if (control.isActionKey(5)) {
			return ((CheckBoxItem) control).getAction(button);
		} else if (control.isActionKey(32)) {
			return ((CollapsibleItem) control).getAction(button);
		}

		// Zero when the control matches none of the ids.
		return 0;
	}

	/**
	 * Forwarded unchanged; a control matching none of the ids ignores the action.
	 */
	public final void fireAction(final int id) {
		if (control.isActionKey(25)) {
			((TextField) control).fireAction(id);
		} else if (control.isActionKey(26)) {
			((MultiChoiceList) control).fireAction(id);
		} else if (control.isActionKey(23)) {
			((SelectField) control).fireAction(id);
		} else if (control.isActionKey(3)) {
			((StyledText) control).fireAction(id);
		} else if (control.isActionKey(5)) {
			((CheckBoxItem) control).fireAction(id);
		} else if (control.isActionKey(32)) {
			((CollapsibleItem) control).fireAction(id);
		}
	}

	/**
	 * Pointer coordinates pass through untouched, so they are in whatever space the caller uses
	 * for this item.
	 */
	public final void onPress(final int x, final int y) {
		if (control.isActionKey(25)) {
			((TextField) control).onPress(x, y);
		} else if (control.isActionKey(26)) {
			((MultiChoiceList) control).onPress(x, y);
		} else if (control.isActionKey(23)) {
			((SelectField) control).onPress(x, y);
		} else if (control.isActionKey(3)) {
			((StyledText) control).onPress(x, y);
		} else if (control.isActionKey(5)) {
			((CheckBoxItem) control).onPress(x, y);
		} else if (control.isActionKey(32)) {
			((CollapsibleItem) control).onPress(x, y);
		}
	}

	public final void onDrag(final int x, final int y) {
		if (control.isActionKey(25)) {
			((TextField) control).onDrag(x, y);
		} else if (control.isActionKey(26)) {
			((MultiChoiceList) control).onDrag(x, y);
		} else if (control.isActionKey(23)) {
			((SelectField) control).onDrag(x, y);
		} else if (control.isActionKey(3)) {
			((StyledText) control).onDrag(x, y);
		} else if (control.isActionKey(5)) {
			((CheckBoxItem) control).onDrag(x, y);
		} else if (control.isActionKey(32)) {
			((CollapsibleItem) control).onDrag(x, y);
		}
	}

	public final void onRelease(final int x, final int y) {
		if (control.isActionKey(25)) {
			((TextField) control).onRelease(x, y);
		} else if (control.isActionKey(26)) {
			((MultiChoiceList) control).onRelease(x, y);
		} else if (control.isActionKey(23)) {
			((SelectField) control).onRelease(x, y);
		} else if (control.isActionKey(3)) {
			((StyledText) control).onRelease(x, y);
		} else if (control.isActionKey(5)) {
			((CheckBoxItem) control).onRelease(x, y);
		} else if (control.isActionKey(32)) {
			((CollapsibleItem) control).onRelease(x, y);
		}
	}

	/**
	 * Key codes reach only the wrapped control, by the same id order as drawItem.
	 */
	public final void handleKey(final int fkey) {
		if (control.isActionKey(25)) {
			((TextField) control).handleKey(fkey);
		} else if (control.isActionKey(26)) {
			((MultiChoiceList) control).handleKey(fkey);
		} else if (control.isActionKey(23)) {
			((SelectField) control).handleKey(fkey);
		} else if (control.isActionKey(3)) {
			((StyledText) control).handleKey(fkey);
		} else if (control.isActionKey(5)) {
			((CheckBoxItem) control).handleKey(fkey);
		} else if (control.isActionKey(32)) {
			((CollapsibleItem) control).handleKey(fkey);
		}
	}

	/**
	 * Get the GUI control associated with this form item.
	 * @return form item object instance
	 */
	public final FormItem getControl() {
		// Returns the wrapped control itself, so callers can read or change it directly; it is
		// null after the constructor's final return.
		return control;
	}

	private FormItem createAppearance(final GameScreen parent,
			final XmlParser element, final String text) {

		// The defaults come from the parent: its font size and style, center alignment, its
		// selected-text color as background and its text color as foreground.
		TextFont font = parent.getFont();
		int choice, collapse,
			size = font.getSize(),
			style = font.getStyle(),
			limit = 0,
			alignment = 1, // Center
			bgColor = parent.getSelectedTextColor(),
			textColor = parent.getTextColor();
		boolean process = false;

		// Appearance options are read only when the <custom> child carries the
		// bridano:appearance namespace; otherwise the parent's font, colors and center alignment
		// are kept and no link parsing happens.
		XmlParser xml = element.getChild("custom");

		// Custom appearance attributes
		if (xml.getAttribute("xmlns").equals("bridano:appearance")) {
			// Each align test is separate, so a value matching none of them keeps the center
			// default.
			if (xml.getAttribute("align").equals("left")) {
				alignment = 0;
			}
			if (xml.getAttribute("align").equals("center")) {
				alignment = 1;
			}
			if (xml.getAttribute("align").equals("right")) {
				alignment = 2;
			}

			// A font_size or font_style value matching none of these tests keeps the parent's font
			// value.
			if (xml.getAttribute("font_size").equals("small")) {
				size = 8;
			}
			if (xml.getAttribute("font_size").equals("medium")) {
				size = 0;
			}
			if (xml.getAttribute("font_size").equals("large")) {
				size = 16;
			}

			if (xml.getAttribute("font_style").equals("plain")) {
				style = 0;
			}
			if (xml.getAttribute("font_style").equals("bold")) {
				style = 1;
			}
			if (xml.getAttribute("font_style").equals("italic")) {
				style = 2;
			}

			// The one parsed color is used for both the text and the background color.
			if (xml.getAttribute("color").length() > 0) {
				textColor =
						StringUtil.parseInt(xml.getAttribute("color"));
				bgColor =
						StringUtil.parseInt(xml.getAttribute("color"));
			}

			// The limit is read here but applied below only when no links are found.
			if (xml.getAttribute("collapse_text").length() > 0) {
				limit =
						StringUtil.parseInt(xml.getAttribute("collapse_text"));
			}

			// Custom parsing
			process = !xml.getAttribute("custom_parse").equals("no");
		}

		ItemList values = new ItemList();
		ItemList segments = new ItemList();
		ListItem2 segment;
		// One font, built from the parent's face with the chosen style and size, is used for the
		// whole text.
		TextFont textFont = TextFont.create(font.getFace(), style, size);

		if (process) {
			// Parse text in an attempt to detect hyperlinks and emphasis

			// Split text into chunks
			ItemList sectionVec = TextLayout.splitLinks(
					new ListItem2(text, textFont, bgColor, textColor));

			for (choice = 0; choice < sectionVec.size(); choice++) {
				segment = (ListItem2) sectionVec.elementAt(choice);
				collapse = segment.linkType;

				// A nonzero linkType marks a link segment. Its trimmed label, minus one trailing
				// period or comma, becomes the link target, so "example.org." yields
				// "example.org".
				if (collapse != 0) {
					String link = segment.label.trim();
					if (link.endsWith(".")
							|| link.endsWith(",")) {
						link = link.substring(0, link.length() - 1);
					}

					values.addElement(link);
					segments.addElement(segment);
				} else {
					// Non-link text / code section

					// Handle emphasis
					ItemList emphasized = TextLayout.applyEmphasis(segment);

					// collapse is reused as the loop index; emphasis pieces are appended in order,
					// so the text reads as before.
					for (collapse = 0; collapse < emphasized.size(); collapse++) {
						segments.addElement(emphasized.elementAt(collapse));
					}
				}
			}
		} else {
			// Without parsing, the whole text stays one segment and no links can be found.
			segments.addElement(new ListItem2(text, textFont, bgColor, textColor));
		}

		TextLayout layout = new TextLayout(segments);

		// For example, a limit of 3 with no links gives 3, while any link, or no limit, gives 0
		// and disables collapsing.
		collapse = (values.size() == 0 && limit > 0) ? limit : 0;
		CollapsibleItem item =
				new CollapsibleItem(parent, layout, true, collapse, false);
		item.setAlignment(alignment);
		item.setSpacing(5);

		// Collapse text
		if (collapse > 0 && item.getItemCount() > collapse) {
			item.setCollapsed(true);
		}

		// Linked text maps actions 1, 4 and 5 to linkCommand when it is positive; collapsible
		// plain text maps them to collapseCommand instead.
		if (values.size() > 0) {
			// Hyperlinks
			item.setItems(values);
			if (linkCommand > 0) {
				item.mapAction(1, linkCommand);
				item.mapAction(4, linkCommand);
				item.mapAction(5, linkCommand);
			}
		} else {
			// Reached only when the text has no links; linked text with linkCommand of zero or
			// below gets no mapping at all.
			if (limit > 0 && collapseCommand > 0) {
				item.mapAction(1, collapseCommand);
				item.mapAction(4, collapseCommand);
				item.mapAction(5, collapseCommand);
			}
		}

		return item;
	}

	/**
	 * Returns a flag indicating whether this form item contains required
	 * values that must be filled in prior to submitting this form.
	 * @return a flag indicating whether this form item is required
	 */
	public final boolean isRequired() {
		return required;
	}

	/**
	 * Returns the variable field associated with this form item.
	 * @return the variable field associated with this form item
	 */
	public final String getVariable() {
		return variable;
	}

	/**
	 * Returns the value within this form object.
	 * @return the value contained within this form object
	 */
	public final String getValue() {
		// An empty var always yields "", whatever the control holds.
		String out = "";

		if (variable.length() == 0) {
			// Variable is required
			out = "";
		} else {
			if (control.isActionKey(25)) {
				out = ((TextField) control).getString();
			} else if (control.isActionKey(26)) {
				// Only the first selected value is returned
				KeyValueStore vec = ((MultiChoiceList) control)
						.getSelectedValues();
				ItemList keys = vec.keysVector();
				// Stops at the first key mapped to true in keysVector order; when none is checked,
				// out stays "".
				for (int i = 0; i < keys.size(); i++) {
					String value = (String) keys.elementAt(i);

					if (((Boolean) vec.getValue(value)).booleanValue()) {
						return value;
					}
				}
			} else if (control.isActionKey(23)) {
				out = ((SelectField) control).getSelectedValue();
			} else if (control.isActionKey(5)) {
				out = (((CheckBoxItem) control).isChecked()) ? "1" : "0";
			}

			// Check for hidden values
			if (fieldType == TYPE_HIDDEN) {
				// Set the hidden value
				out = hiddenValue;
			}
		}

		return out;
	}

	/**
	 * Output an error message for this form item.
	 * @param error the error message to display
	 */
	public final void showError(final String error) {
		// Only text, multi-choice and select controls show the error, in red, in place of any
		// description footer; other controls ignore it.
		if (control.isActionKey(25)) {
			((TextField) control).setFooterText(error);
			((TextField) control).setFooterColor(0xFF0000);
		} else if (control.isActionKey(26)) {
			((MultiChoiceList) control).setFooterText(error);
			((MultiChoiceList) control).setFooterColor(0xFF0000);
		} else if (control.isActionKey(23)) {
			((SelectField) control).setFooterText(error);
			((SelectField) control).setFooterColor(0xFF0000);
		}
	}

}
