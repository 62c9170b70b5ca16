/*
 * MIDlet entry point that shows a RacingCanvas and drives it through the device lifecycle: it
 * starts the canvas thread on each start or resume, clears input on pause, and saves records
 * before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 主类
 */

public class main extends MIDlet {

   private Display display;
   private RacingCanvas canvas = new RacingCanvas(this); 

   public main() {
   }

   public void startApp() throws MIDletStateChangeException {
      
      // startApp also runs again after a pause, so the Display is looked up only once.
      if(display  == null) {
         display = Display.getDisplay(this);
      }
      display.setCurrent(canvas);
      
      canvas.startThread();
   }

   public void pauseApp() {
      canvas.resetInput();
   }

   public void destroyApp(boolean unconditional) {
      
      //先停止线程
      RacingCanvas.gameThread = null;
      canvas.saveRecords();
      notifyDestroyed();
   }
}
