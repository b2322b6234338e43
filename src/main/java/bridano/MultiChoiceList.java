/*
 * Multi-select list whose picker hands back the edited options, after which the summary is rebuilt
 * from the checked entries.
 */
package bridano;

// Select field whose options can be checked independently; the checked labels are shown as a comma-separated summary.
final class MultiChoiceList extends SelectField {

	public MultiChoiceList(GameScreen screen, String label) {
		super(screen,label);

	}

	public void insertOption(int index,String name,String label,boolean checked) {
		options.insertElementAt(new MenuEntry(name,label,checked),index);
		getContainer().refresh();
	}

	/**
	 * Only options with hasFlag appear, each name mapped to a Boolean of its checked state.
	 */
	public KeyValueStore getSelectedValues() {
		KeyValueStore ret=new KeyValueStore();
		for(int i=options.size()-1;i>=0;i--) {
			MenuEntry entry=(MenuEntry)options.elementAt(i);
			if(entry.hasFlag) ret.putValue(entry.name,new Boolean(entry.checked));
		}
		return ret;
	}

	public void updateSummary() {
		String str="";
		for(int i=0;i<options.size();i++) {
			MenuEntry entry=(MenuEntry)options.elementAt(i);
			if(entry.hasFlag && entry.checked==true) str+=entry.label+", ";
		}
		// Drops the trailing ", ": with A and C checked, "A, C, " becomes "A, C". With nothing
		// checked the summary is empty.
		if(str.length()>2) str=str.substring(0,str.length()-2);
		selectedText=str;
		getContainer().refresh();
	}

	/**
	 * 255 comes from the command createPicker adds. The picker's options replace the list, the
	 * summary is rebuilt, the form is shown again and action 12 fires.
	 */
	public void onResult(int code) {
		if(code==255) {
			options=pickerScreen.getItems();
			updateSummary();
			getContainer().getNavigator().show(getContainer().getDisplayable());
			fireAction(12);
		} else
			super.onResult(code);
	}	

	public boolean isActionKey(int code) {
		if(26==code) return true;
		return super.isActionKey(code);
	}

	public OptionList createPicker() {
		OptionList menu=super.createPicker();
		menu.addCommand(255,2,1);
		menu.setListener(this);
		return menu;
	}
}
