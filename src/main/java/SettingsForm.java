/*
 * Builds and handles a form chosen by game.screenId: when it is 4, an exclusive Yes/No music
 * choice; when it is 6, a name field of up to 4 characters. show builds the form and attaches the
 * back command and this listener. When a command arrives, commandAction routes it by screenId. The
 * chosen handler stores the result, clears the form fields, makes the canvas current again and
 * sets game.pendingAction. closeForm clears the shared instance, so the next getInstance builds a
 * fresh object.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SettingsForm implements CommandListener {

  GameCanvas game;
  static SettingsForm instance = null;
  public Form form;
  Command backCommand;
  Command okCommand;
  ChoiceGroup musicChoice = null;
  TextField nameField;

  public SettingsForm(GameCanvas game) {
    this.game = game;
  }

  public static SettingsForm getInstance(GameCanvas game) {
    if (instance == null) {
      instance = new SettingsForm(game);
    }
    return instance;
  }

  /**
   * form is built only for screenId 4 or 6. For any other value form keeps its old value, and if
   * none exists addCommand throws.
   */
  public void show() {
    // Back is created anew on each show, so commands from an earlier form never equal it.
    backCommand = new Command("Назад", Command.SCREEN, 1);
    switch (game.screenId) {
      case 4:
        createSettingsForm();
        break;
      case 6:
        createNameForm();
        break;
    }
    form.addCommand(backCommand);
    form.setCommandListener(this);
  }

  void createNameForm() {
    form = new Form("Введите имя");
    okCommand = new Command("Да", Command.SCREEN, 1);
    // Names are capped at 4 characters.
    nameField = new TextField("Имя", MenuScreen.charName, 4, TextField.INITIAL_CAPS_WORD);
    form.append(nameField);
    form.addCommand(okCommand);
  }

  void createSettingsForm() {
    form = new Form("Настройки");
    okCommand = new Command("Да", Command.SCREEN, 1);
    musicChoice = new ChoiceGroup("Музыка?", ChoiceGroup.EXCLUSIVE);
    musicChoice.append("Да", null);
    musicChoice.append("Нет", null);
    // The initial selection follows the current setting: index 0 is "Да" and index 1 is "Нет".
    if (game.midlet.musicEnabled) {
      musicChoice.setSelectedIndex(0, true);
    } else {
      musicChoice.setSelectedIndex(1, true);
    }
    form.append(musicChoice);
    form.addCommand(okCommand);
  }

  /**
   * Dispatch depends on game.screenId at the time the command fires, so it must not change while
   * the form is shown.
   */
  public void commandAction(Command command, Displayable displayable) {
    switch (game.screenId) {
      case 4:
        handleSettingsCommand(command, displayable);
        break;
      case 6:
        handleNameCommand(command, displayable);
        break;
    }
  }

  void handleNameCommand(Command command, Displayable displayable) {
    // Both OK and Back close the form; only OK stores the trimmed name, and either way
    // pendingAction becomes 10.
    if (command.equals(okCommand)) {
      MenuScreen.charName = nameField.getString().trim();
    }
    closeForm();
    game.midlet.display.setCurrent(game);
    game.pendingAction = 10;
  }

  void handleSettingsCommand(Command command, Displayable displayable) {
    if (command.equals(okCommand)) {
      // Index 0 is "Да", so choosing it turns music on.
      if (musicChoice.getSelectedIndex() == 0) {
        game.midlet.musicEnabled = true;
      } else {
        game.midlet.musicEnabled = false;
      }
      closeForm();
      game.midlet.display.setCurrent(game);
      game.pendingAction = 1;
    } else if (command.equals(backCommand)) {
      closeForm();
      game.midlet.display.setCurrent(game);
      game.pendingAction = 1;
    }
  }

  private void closeForm() {
    switch (game.screenId) {
      case 4:
        clearSettingsForm();
        break;
      case 6:
        clearNameForm();
        break;
    }
    // Clearing the shared instance makes the next getInstance return a new form handler.
    instance = null;
  }

  private void clearNameForm() {
    okCommand = null;    
    nameField = null;
  }

  private void clearSettingsForm() {
    okCommand = null;
    musicChoice = null;    
  }
}
