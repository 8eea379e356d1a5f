/*
 * Wraps a native text box with one OK command and no input constraints; any command pauses the
 * SceneManager and clears the MIDlet overlay, and the typed text is then read through
 * getInputText.
 */
package unnamed;

import com.obtario.plurk.core.ZenithMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextInputBox extends TextBox implements CommandListener
{

	public TextInputBox(String title, String text, int maxSize)
	{
		super(title, text, maxSize, 0);
		okCommand = new Command("ok", Command.OK, 0);
		addCommand(okCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		SceneManager.getInstance().pause();
		ZenithMIDlet.getInstance().setOverlay(null);
	}

	public final String getInputText()
	{
		return getString();
	}

	private Command okCommand;
}
