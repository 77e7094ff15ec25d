/*
 * MIDlet lifecycle glue: start turns the Nokia backlight on and lazily creates one GameScreen,
 * pause forwards to it, and destroy shuts it down, turns lights off and calls notifyDestroyed.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet {

    GameScreen screen;
    public static CTmidlet instance;

    public CTmidlet()
    {
        instance=this;
    }



    public void startApp()
    {
        DeviceControl.setLights(0,100);
	// startApp also runs on resume after a pause, so the null check keeps the existing screen.
	if(screen==null) screen=new GameScreen(this,Display.getDisplay(this));
    }

    public void pauseApp()
    {
        if(screen!=null) screen.hideNotify();
    }

    public void destroyApp(boolean unconditional)
    {
        if(screen!=null)
        {
            screen.shutdown();
            screen=null;
            DeviceControl.setLights(0,0);
            notifyDestroyed();
        }
    }

}
