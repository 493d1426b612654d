import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.ThreadDeathRequest;

/**
 * Starts the real Game MIDlet in MicroEmulator's headless mode (once a JVM: surefire forks one for
 * each test class) and drives its canvas the way a player does, one step of the game loop at a time.
 *
 * The loop's only pause between resetKeys and the next step is a sleep, which nothing can cut
 * short, so this JVM debugs itself (the JDWP agent of surefire's argLine): a breakpoint holds the
 * loop thread at the start of GameThread.step(). While it is held the last frame is painted and its
 * keys are reset; a key given then is seen by the next step, and the loop runs only the steps asked.
 */
class Player {
   static GameCanvas canvas;
   static VirtualMachine vm;
   /** The breakpoint the loop thread is held at; null once the loop has ended. */
   static EventSet held;

   static GameCanvas start() throws Exception {
      if(vm == null) {
         Class.forName("GameThread");
         AttachingConnector self = null;
         for(AttachingConnector connector : Bootstrap.virtualMachineManager().attachingConnectors()) {
            if(connector.name().equals("com.sun.jdi.ProcessAttach")) {
               self = connector;
            }
         }
         Map<String, Connector.Argument> arguments = self.defaultArguments();
         arguments.get("pid").setValue(String.valueOf(ProcessHandle.current().pid()));
         vm = self.attach(arguments);
         BreakpointRequest step = vm.eventRequestManager().createBreakpointRequest(
               vm.classesByName("GameThread").get(0).methodsByName("step").get(0).location());
         step.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
         step.enable();
         Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Game"});
         next();
         ThreadReference loop = ((BreakpointEvent)held.iterator().next()).thread();
         for(Thread thread : Thread.getAllStackTraces().keySet()) {
            if(thread instanceof GameThread) {
               canvas = ((GameThread)thread).canvas;
            }
         }
         ThreadDeathRequest end = vm.eventRequestManager().createThreadDeathRequest();
         end.addThreadFilter(loop);
         end.setSuspendPolicy(EventRequest.SUSPEND_NONE);
         end.enable();
      }
      return canvas;
   }

   /** Waits until the loop thread reaches the breakpoint, or ends. */
   static void next() throws Exception {
      while(true) {
         EventSet events = vm.eventQueue().remove(60000);
         if(events == null) {
            throw new AssertionError("the loop neither stepped nor ended");
         }
         for(Event event : events) {
            if(event instanceof BreakpointEvent) {
               held = events;
               return;
            }
            if(event instanceof ThreadDeathEvent) {
               return;
            }
         }
         events.resume();
      }
   }

   /**
    * Starts the game and runs it to the main menu; a game an earlier test left is put back there.
    */
   static GameCanvas mainMenu() throws Exception {
      start();
      until(() -> canvas.sceneCode > 0 && canvas.wipeStage == 0, 200);
      canvas.sceneCode = 3;
      canvas.menuIndex = 0;
      canvas.phase = 0;
      canvas.fromGame = false;
      canvas.blockInput = false;
      frames(1);
      return canvas;
   }

   interface Condition {
      boolean holds();
   }

   /** Runs the loop a step at a time until the condition holds, at most the given steps. */
   static void until(Condition condition, int steps) throws Exception {
      for(int i = 0; !condition.holds(); ++i) {
         if(i == steps) {
            throw new AssertionError("not within " + steps + " steps");
         }
         frames(1);
      }
   }

   /** Runs the loop exactly n steps (fewer if it ends). */
   static void frames(int n) throws Exception {
      for(int i = 0; i < n && held != null; ++i) {
         EventSet events = held;
         held = null;
         events.resume();
         next();
      }
   }

   /** Presses and releases a key between two steps, then runs the step that sees it. */
   static void press(int keyCode) throws Exception {
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      frames(1);
   }

   /** Holds a key down for n steps. */
   static void hold(int keyCode, int n) throws Exception {
      canvas.keyPressed(keyCode);
      frames(n);
      canvas.keyReleased(keyCode);
   }

   /** 新的游戏 from the main menu, through the wipe, with the opening dialogue closed. */
   static GameCanvas newGame() throws Exception {
      mainMenu();
      fire();
      until(() -> canvas.sceneCode == 1 && canvas.wipeStage == 0 && canvas.nextScene == 0, 40);
      frames(1);
      if(canvas.phase == 1) {
         fire();
      }
      return canvas;
   }

   static int key(int gameAction) {
      return canvas.getKeyCode(gameAction);
   }

   static void up() throws Exception {
      press(key(Canvas.UP));
   }

   static void down() throws Exception {
      press(key(Canvas.DOWN));
   }

   static void fire() throws Exception {
      press(-5);
   }

   /** Left soft key: 确定, the in-game menu. */
   static void confirm() throws Exception {
      press(-6);
   }

   /** Right soft key: 返回, pause. */
   static void cancel() throws Exception {
      press(-7);
   }
}
