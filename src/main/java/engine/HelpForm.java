/*
 * A form that shows one of two help texts read from the /help.bin resource. Its back command
 * returns the display to the game canvas and resumes the canvas and its sound.
 */
package engine;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener {

    public Command backCommand = new Command("返回", Command.BACK, 2);
    public String secondaryHelp;
    public String primaryHelp;
    GameCanvas canvas;

    public HelpForm(GameCanvas canvas, boolean primary) {
        super("");
        this.canvas = canvas;
        setCommandListener(this);
        addCommand(backCommand);
        try {
            InputStream is = this.getClass().getResourceAsStream("/help.bin");
            DataInputStream dis = new DataInputStream(is);
            // The resource holds two UTF strings in this order: primary, then secondary.
            primaryHelp = dis.readUTF();
            secondaryHelp = dis.readUTF();
            dis.close();
            dis = null;
            is = null;
        } catch (Exception e) {
            System.out.println("help:" + e);
        } finally {
            // This runs in finally, so it is reached even when reading failed and the chosen
            // string was never set.
            if (primary) {
                append(primaryHelp);
            } else {
                append(secondaryHelp);
            }
        }
    }

    public void commandAction(Command command, Displayable screen) {
        if (command == backCommand) {
            Display.getDisplay(canvas.midlet).setCurrent(canvas);
            canvas.suspended = false;
            canvas.resumeSound();
        }
    }
}
