/*
 * Prompts for a server host, prefilled from SettingsStore.registrationHost. Command 255 requires
 * the field to be non-empty, showing a red footer message if it is, and only then reports actionId
 * to the listener, which reads the entry through getServer. All other commands go to ChatCanvas.
 */
package bridano;

final class InputForm extends ChatCanvas
{

  public InputForm(DisplayManager navigator, ResultListener resultListener, int action)
  {
    super(navigator);
    listener = resultListener;
    actionId = action;
    setHeader(Localizer.get(260));
    addCommand(7566134, 1, 2);
    addCommand(255, 271, 1);
    promptText = new StyledText(this, Localizer.get(268), 1);
    addItem(promptText);
    serverField = new TextField(this, Localizer.get(269), SettingsStore.registrationHost, 4);
    addItem(serverField);
    selectItem(1);
  }

  public final void onResult(int command)
  {
    if (command == 255)
    {
      // The footer is cleared first so that an earlier error disappears once the input is valid.
      serverField.setFooterText("");
      if (serverField.getString().length() == 0)
      {
        serverField.setFooterText(Localizer.get(270));
        serverField.setFooterColor(0xff0000);
      }
      else if (listener != null)
      {
        listener.onResult(actionId);
      }
    }
    else
    {
      super.onResult(command);
    }
  }

  public final String getServer()
  {
    return serverField.getString();
  }

  private ResultListener listener;
  private int actionId;
  private StyledText promptText;
  private TextField serverField;
}
