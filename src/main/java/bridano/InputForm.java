package bridano;

final class InputForm extends ChatCanvas
{

  public InputForm(DisplayManager displaymanager, ResultListener resultlistener, int i)
  {
    super(displaymanager);
    listener = resultlistener;
    actionId = i;
    setHeader(Localizer.get(260));
    addCommand(7566134, 1, 2);
    addCommand(255, 271, 1);
    backButton = new StyledText(this, Localizer.get(268), 1);
    addItem(backButton);
    textInput = new TextField(this, Localizer.get(269), SettingsStore.customServerHost, 4);
    addItem((FormItem) textInput);
    selectItem(1);
  }

  /**
   * 255 checks the input: empty text shows a red footer message and fires nothing.
   */
  public final void onResult(int i)
  {
    if (i == 255)
    {
      textInput.setFooterText("");
      if (textInput.getString().length() == 0)
      {
        textInput.setFooterText(Localizer.get(270));
        textInput.setFooterColor(0xff0000);
      }
      else if (listener != null)
      {
        listener.onResult(actionId);
      }
    }
    else
    {
      super.onResult(i);
    }
  }

  public final String getText()
  {
    return textInput.getString();
  }

  private ResultListener listener;
  private int actionId;
  private StyledText backButton;
  private TextField textInput;
}
