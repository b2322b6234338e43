/*
 * Builds a form screen from a server stanza and turns what the user enters back into XML. The
 * constructor looks for a jabber:x:data form, first inside captcha, then under x, then in the
 * content itself. If it finds one, it adds a FormField per field, CAPTCHA image placeholders and
 * fixed item rows. Otherwise it falls back to plain mode with one TextField per child element.
 * validate, getValue and toString later walk the same items through super.getItem, because getItem
 * is overridden to hand out the controls inside FormField wrappers, and plainMode decides which
 * item kind they read.
 */
package bridano;

// Form screen built either from an XMPP data form (jabber:x:data, optionally wrapped in <captcha/>)
// or, when no such form is present, from plain child elements such as username, email and password.
final class DataFormScreen extends ChatCanvas {
	private String	title		= "";
	private String	instructions	= "";
	private String	formId		= "";
	/**
	 * Set once by the constructor; true when no jabber:x:data form was found, so the items are
	 * TextFields named after their elements.
	 */
	private boolean	plainMode;
	/**
	 * Command id offered for the goto-disco-node extension; 0 means no command is added.
	 */
	private int	nodeIndex;
	private String	gotoJid		= "";
	private String	gotoNode	= "";
	// CAPTCHA image items keyed by their "cid:" URI, filled in from urn:xmpp:bob data elements
	private KeyValueStore	imageStore	= new KeyValueStore();

	public DataFormScreen(DisplayManager manager, String formTitle, String id, XmlParser content, ResultListener listener) {
		this(manager, formTitle, id, content, listener, 0);
	}

	public DataFormScreen(DisplayManager manager, String formTitle, String id, XmlParser content, ResultListener listener, int index) {
		super(manager);
		nodeIndex=index;
		formId=id;
		setListener(listener);
		this.title=formTitle;
		setSelectedColor(0x00D6D9E5);
		setBackgroundColor(0x00FFFFFF);
		setHighlightColor(0);
		setTextColor(0);
		XmlParser form=new XmlParser();
		// The first candidate whose xmlns is jabber:x:data wins, in the order captcha/x, x,
		// content. The chosen element is kept in form, and its xmlns then picks form mode or plain
		// mode.
		if((form=content.getChild("captcha").getChild("x").getAttribute("xmlns").equals("jabber:x:data")?content.getChild("captcha").getChild("x"):content.getChild("x").getAttribute("xmlns").equals("jabber:x:data")?content.getChild("x"):content).getAttribute("xmlns").equals("jabber:x:data")) {
			plainMode=false;
			form.getAttribute("type");
			if(form.getChild("title").readContent().length()>0) title=form.getChild("title").readContent();
			form.resetMark();
			XmlParser element=new XmlParser();
			XmlParser child;
			// Walks only the form's direct children. Every field gets a FormField built with the
			// same 255 and 254 codes that onResult handles.
			while(form.nextChild(element)) {
				if(element.readName().equals("field")) {
					child=element.getChild("media");
					if(child.getAttribute("xmlns").equals("urn:xmpp:media-element")) {
						child=child.getChild("uri");
						String type=child.getAttribute("type");
						if(type.equals("image/png") || type.equals("image/jpeg")){
							String uri=child.readContent();
							// Only cid: URIs get a placeholder ImageItem. It is added just before
							// its field and keyed by the full URI so the data pass below can fill
							// it.
							if(uri.startsWith("cid:")) {
								ImageItem field=new ImageItem(this,null,false);
								addItem(field);
								imageStore.putValue(uri, field);
							}
						}
					}
					FormField field=new FormField(this,element,-1,255,254);
					addItem(field);
					// With auto='yes', the first value child is opened as a URL while the form is
					// being built; an empty value opens nothing.
					if(element.getAttribute("auto").equals("yes")) {
						String uri=element.getChild("value").readContent();
						if(uri.length()>0) Platform.openUrl(uri);
					}
				}
				else if(element.readName().equals("instructions")) instructions+=element.readContent()+"\n";
				else if(element.readName().equals("item")) {
					// Each item row shows only its first field child, as a TYPE_FIXED FormField.
					child=element.getChild("field");
					FormField field=new FormField(this,child,FormField.TYPE_FIXED,255,254);
					addItem(field);
				}
			}
			// Image data is read from the outer content, not from form, so data elements sit
			// beside the captcha or x element. The placeholder stays without an image for an
			// unknown cid, empty content, bad Base64, or bytes that do not decode to an image.
			while(content.nextChild(element)) {
				if(element.readName().equals("data")) {
					if(element.getAttribute("xmlns").equals("urn:xmpp:bob")) {
						String cid="cid:"+element.getAttribute("cid");
						if(imageStore.containsKey(cid)) {
							ImageItem field=(ImageItem)imageStore.getValue(cid);
							String data=element.readContent();
							if(data.length()>0) {
								byte[] bytes=null;
								try {
									bytes=Base64.decode(data);
								} catch(Throwable e) {}
								if(bytes!=null && bytes.length>0) {
									SafeImage image=SafeImage.fromBytes(bytes,0,bytes.length);
									if(image!=null) {
										field.setImage(image);
									}
								}
							}
						}
					}
				}
			}
			child=form.getChild("custom");
			// Each colour changes only when its attribute is non-empty; otherwise the defaults set
			// above stay.
			if(child.getAttribute("xmlns").equals("bridano:appearance")) {
				if(child.getAttribute("fg_color_sel").length()>0) setHighlightColor(StringUtil.parseInt(child.getAttribute("fg_color_sel")));
				if(child.getAttribute("fg_color_unsel").length()>0) setTextColor(StringUtil.parseInt(child.getAttribute("fg_color_unsel")));
				if(child.getAttribute("bg_color_sel").length()>0) setSelectedColor(StringUtil.parseInt(child.getAttribute("bg_color_sel")));
				if(child.getAttribute("bg_color_unsel").length()>0) setBackgroundColor(StringUtil.parseInt(child.getAttribute("bg_color_unsel")));
			}
			child=form.getChild("cmd");
			if(child.getAttribute("xmlns").equals("bridano:goto-disco-node")) {
				gotoJid=form.getChild("cmd").getAttribute("jid");
				gotoNode=form.getChild("cmd").getAttribute("node");
				// jid and node are stored even when nodeIndex is 0, but the command is offered
				// only for a non-zero index.
				if(nodeIndex!=0) addCommand(nodeIndex,2,1);
			}
		} else {
			plainMode=true;
			XmlParser element=new XmlParser();
			while(content.nextChild(element)) {
				// Unlike form mode, each instructions element replaces the text, so only the last
				// one is shown.
				if(element.readName().equals("instructions")) instructions=element.readContent()+"\n";
				else {
					int modifiers=0;
					String name=element.readName();
					// username and email get modifier 4, password gets 65536, and every other
					// element gets 0. The element name becomes the hint that toString and getValue
					// use as the tag.
					if(name.equals("username") || name.equals("email")) modifiers=4;
					else if(name.equals("password")) modifiers=65536;
					TextField field=new TextField(this, element.readName(), element.readContent(), modifiers);
					addItem(field);
				}
			}
		}
		setHeader(title);
		if(instructions.length()>0) {
			// Index 0 puts the instructions above every field; the text keeps its trailing
			// newline.
			insertItem(0,new StyledText(this,instructions,getFont(),1));
		}
		// looks for any item other than a collapsible one that is empty and expanded
		boolean hasFixed=false;
		// Scans from the last item and stops at the first item not flagged 3 that is either
		// non-collapsible, or collapsible with entries or already collapsed. getItem here returns
		// inner controls, so FormFields are judged by their controls.
		for(int i=getItemCount()-1;i>=0;i--) {
			FormItem item=getItem(i);
			if(item.isActionKey(3)) {
				continue;
			}
			if(item.isActionKey(32)) {
				if(((CollapsibleItem)item).hasItems()) {
					hasFixed=true;
					break;
				} else if(((CollapsibleItem)item).isCollapsed()) {
					hasFixed=true;
					break;
				}
			} else {
				hasFixed=true;
				break;
			}
		}
		// Reached when there are no items to check, or each one is an expanded collapsible with no
		// entries. For example, two empty expanded lists get a scroll bar, alignment 1, and both
		// end up collapsed.
		if(hasFixed==false) {
			this.content.setScrollBarVisible(true);
			setContentAlignment(1);
			for(int i=getItemCount()-1;i>=0;i--) {
				FormItem item=getItem(i);
				if(item.isActionKey(3)) {
					continue;
				}
				if(item.isActionKey(32)) {
					((CollapsibleItem)item).collapse(true);
				}
			}
		}
	}

	/**
	 * 254 toggles the selected collapsible, and 255 opens its first entry as a URL. An
	 * out-of-range selection or another item type does nothing; every other code goes to
	 * ChatCanvas.
	 */
	public void onResult(int code) {
		if(code==254) {
			int index=getSelectedIndex();
			if(index>=0 && index<getItemCount()) {
				FormItem field=getItem(index);
				if(field.isActionKey(32)) {
					CollapsibleItem cfield=(CollapsibleItem)field;
					cfield.setCollapsed(!cfield.isCollapsed());
				}
			}
		} else if(code==255) {
			int index=getSelectedIndex();
			if(index>=0 && index<getItemCount()) {
				FormItem field=getItem(index);
				if(field.isActionKey(32)) {
					CollapsibleItem cfield=(CollapsibleItem)field;
					if(cfield.hasItems()) {
						ItemList items=cfield.getItems();
						if(items.size()>0) {
							// Only the first entry is used, cast to String and opened as a URL.
							String value=(String)items.elementAt(0);
							Platform.openUrl(value);
						}
					}
				}
			}
		} else
			super.onResult(code);
	}

	/**
	 * Items answering 27 are swapped for their inner control, so code that needs the FormField
	 * wrapper itself calls super.getItem.
	 */
	public FormItem getItem(int index) {
		FormItem item=super.getItem(index);
		if(item!=null && item.isActionKey(27))
		return ((FormField)item).getControl();
		return item;
	}

	/**
	 * Form mode always emits an x element of type submit, even an empty one. Plain mode emits a
	 * <hint>text</hint> element per TextField, both parts passed through StringUtil.escapeXml, or
	 * "" when there are none.
	 */
	public String toString() {
		String xml="";
		if(plainMode==false) {
			xml+="<x xmlns='jabber:x:data' type='submit'>";
			for(int i=0;i<getItemCount();i++) {
				FormItem item=super.getItem(i);
				if(item.isActionKey(27)) {
					FormField field=(FormField)item;
					xml+=field.toString();
				}
			}
			xml+="</x>";
		} else {
			for(int i=0;i<getItemCount();i++) {
				FormItem item=super.getItem(i);
				if(item.isActionKey(25)) {
					TextField field=(TextField)item;
					xml+="<"+StringUtil.escapeXml(field.getHint())+">";
					xml+=StringUtil.escapeXml(field.getString());
					xml+="</"+StringUtil.escapeXml(field.getHint())+">";
				}
			}
		}
		return xml;
	}

	public String getFormId() {
		return formId;
	}

	public String getGotoJid() {
		return gotoJid;
	}

	public String getGotoNode() {
		return gotoNode;
	}

	/**
	 * Checks every item instead of stopping at the first failure, and clears old messages on
	 * fields that now pass. In plain mode every TextField counts as required.
	 */
	public boolean validate() {
		boolean ret=true;
		for(int i=0;i<getItemCount();i++) {
			FormItem item=super.getItem(i);
			if(item.isActionKey(27)) {
				FormField field=(FormField)item;
				if(field.isRequired() && field.getValue().length()==0) {
					field.showError("Please enter value!");
					ret=false;
				} else field.showError("");
			} else if(plainMode) {
				if(item.isActionKey(25)) {
					TextField field=(TextField)item;
					if(field.getString().length()==0) {
						field.setFooterText("Please enter value");
						field.setFooterColor(0xFF0000);
						ret=false;
					} else field.setFooterText("");
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the first FormField whose variable matches, or in plain mode the first TextField
	 * whose hint matches. An unknown name gives "".
	 */
	public String getValue(String variable) {
		String ret="";
		for(int i=0;i<getItemCount();i++) {
			FormItem item=super.getItem(i);
			if(item.isActionKey(27)) {
				FormField field=(FormField)item;
				if(field.getVariable().equals(variable)) {
					return field.getValue();
				}
			} else if(plainMode) {
				if(item.isActionKey(25)) {
					TextField field=(TextField)item;
					if(field.getHint().equals(variable)) {
						return field.getString();
					}
				}
			}
		}
		return ret;
	}
}
