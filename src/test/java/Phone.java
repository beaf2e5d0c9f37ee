import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;

/**
 * Test harness: runs a MIDlet in MicroEmulator 2.0.4's headless device, 176x208, RMS in memory.
 * <pre>
 *   Phone p = Phone.start("GameMidlet");   // in @Before; p.stop() in @After
 *   p = p.restart();                       // quit and relaunch, keeping the RMS (saved games)
 *   p.key(-6);  p.keys(-2, -2, 53);        // press, wait 2 frames, release, wait 2 frames
 *   p.press(-5); p.release(-5);            // one half each, delivered on the event thread
 *   p.frames(25);                          // wait for 25 repaints (one per game frame)
 *   p.waitFor(() -> p.getInt(p.current(), "screenId") == 1, 20000);  // AssertionError on timeout
 *   p.current()  p.midlet()  p.running()  p.command("Да")  p.screen()  p.pixel(x, y)  p.save("/tmp/s.png")
 *   p.get(obj, "screen.phase")  p.get("GameCanvas.animationMode")  p.set(...)  p.call(obj, "m", args)
 * </pre>
 * Each start loads the game classes in a new MIDletClassLoader, so every test gets fresh statics.
 * The test's own GameCanvas class is NOT the running one: never cast, read and write through
 * get/set/call (class names are looked up in the MIDlet's loader).
 */
public class Phone {
  /**
   * The size given to the resizable device; screen() and pixel() index arrays of this size.
   */
  public static final int WIDTH = 176, HEIGHT = 208;
  /** Errors the emulator reported (MIDlet constructor or startApp threw, ...). */
  public static final List<String> errors = new Vector<String>();
  /**
   * Logger, input method and message listener are set up once per JVM, and later starts reuse them
   * rather than adding more.
   */
  private static boolean listening;

  private final NoUiDisplayComponent display = new NoUiDisplayComponent();
  private static J2SEInputMethod inputMethod;
  /**
   * Incremented on the repaint listener's thread and read by frames(); volatile so the waiting
   * thread sees each change.
   */
  private volatile int paints;
  private MIDlet midlet;
  private MIDletContext context;
  private DisplayAccess displayAccess;
  private String midletClass;
  private RecordStoreManager recordStores;
  /**
   * Threads alive before this start. stop() ends only threads started since then that also run the
   * MIDlet's code.
   */
  private Set<Thread> threadsBefore;

  private Phone() {
  }

  /** Starts the MIDlet class (from the class path), with empty RMS, and waits until it shows something. */
  public static Phone start(String midletClass) { return start(midletClass, null); }

  /** Ends this run and starts the same MIDlet again on the same RMS (quit and relaunch). */
  public Phone restart() {
    // stop() clears midlet but keeps recordStores and midletClass, so the new run reads the same
    // saved games.
    stop();
    return start(midletClass, recordStores);
  }

  private static Phone start(String midletClass, RecordStoreManager recordStores) {
    // Set before any AWT class is touched, so no window is opened.
    System.setProperty("java.awt.headless", "true");
    if (!listening) {
      listening = true;
      Logger.setLocationEnabled(false);  // else every line the MIDlet prints gets a second line
      inputMethod = new J2SEInputMethod();  // one for all runs: each one starts two threads
      Message.addListener(new MessageListener() {
        public void showMessage(int level, String title, String text, Throwable t) {
          if (level == ERROR) {
            errors.add(title + ": " + text + (t == null ? "" : " (" + t + ")"));
          }
        }
      });
    }
    // errors is static and shared; clearing it per start ties its messages to this run.
    errors.clear();
    final Phone p = new Phone();
    // Taken before the emulator starts anything, so stop() can tell the MIDlet's threads from
    // earlier ones.
    p.threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    p.display.addDisplayRepaintListener(image -> p.paints++);
    EmulatorContext context = new EmulatorContext() {
      final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      final FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() { return p.display; }
      public InputMethod getDeviceInputMethod() { return inputMethod; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fontManager; }
      public InputStream getResourceAsStream(String name) {
        // Resources resolve through the running MIDlet's class, so they come from its loader.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
      // Every platform request is refused.
      public boolean platformRequest(String url) { return false; }
    };
    Common common = new Common(context);
    // Only restart passes a manager, handing over the previous run's in-memory RMS.
    if (recordStores != null) common.setRecordStoreManager(recordStores);
    List<String> args = new ArrayList<String>(Arrays.asList(
        "--rms", "memory", "--resizableDevice", "" + WIDTH, "" + HEIGHT, midletClass));
    common.initParams(args, new DeviceEntry("Default device", null,
        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    // Kept because initMIDlet leaves the MIDlet's loader as the context loader.
    ClassLoader testLoader = Thread.currentThread().getContextClassLoader();
    common.initMIDlet(true);
    Thread.currentThread().setContextClassLoader(testLoader);  // the emulator leaves the MIDlet's there
    p.midlet = MIDletBridge.getCurrentMIDlet();
    p.context = MIDletBridge.getMIDletContext(p.midlet);  // the bridge forgets it at notifyDestroyed
    p.midletClass = midletClass;
    p.recordStores = common.getRecordStoreManager();
    // A null MIDlet, or one of another class, means startup failed; the emulator's errors go into
    // the message.
    if (p.midlet == null || !p.midlet.getClass().getName().equals(midletClass)) {
      throw new AssertionError("MIDlet " + midletClass + " did not start: " + errors);
    }
    // start returns only once the MIDlet has put a Displayable on the screen, waiting 10 s at
    // most.
    p.waitFor(() -> p.access() != null && p.current() != null, 10000);
    p.displayAccess = p.access();  // the MIDlet loses it at notifyDestroyed
    return p;
  }

  public MIDlet midlet() { return midlet; }

  /** False once the MIDlet has called notifyDestroyed (e.g. the game's exit item). */
  public boolean running() { return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet; }

  public Displayable current() { return access().getCurrent(); }

  /** A class of the running MIDlet (its own loader), e.g. cls("GameCanvas"). */
  public Class<?> cls(String name) {
    try {
      // Loaded through the MIDlet's loader; the test class path's class of the same name is a
      // different class.
      return Class.forName(name, true, midlet.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * sync waits until the event thread has handled the key.
   */
  public void press(int key) { access().keyPressed(key); sync(); }

  public void release(int key) { access().keyReleased(key); sync(); }

  /** Press, 2 frames, release, 2 frames: the game sees the key held for at least one update. */
  public void key(int key) { press(key); frames(2); release(key); frames(2); }

  public void keys(int... keys) { for (int k : keys) key(k); }

  /** Fires the command with this label on the current Displayable (e.g. a Form's "Да"). */
  public void command(String label) {
    final Displayable d = current();
    Vector<?> commands = (Vector<?>) call(d, "getCommands");
    for (Object o : commands) {
      final Command c = (Command) o;
      if (c.getLabel().equals(label)) {
        // Fired on the event thread, where a real soft key's command would run.
        onEventThread(() -> access().commandAction(c, d));
        sync();  // a setCurrent made by the listener is queued too
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + d);
  }

  /**
   * Waits for n more repaints of the screen. Gives up without failing after n * 200 + 1000 ms
   * (nothing repaints while a Form is shown).
   */
  public void frames(int n) {
    // Counts from now: with paints at 40, frames(2) waits for 42 and gives up after 2 * 200 + 1000
    // = 1400 ms.
    final int target = paints + n;
    long end = System.currentTimeMillis() + n * 200L + 1000;
    while (paints < target && System.currentTimeMillis() < end) sleep(5);
  }

  /**
   * Waits until the canvas shows screen id, then two frames more: the canvas sets screenId
   * before the new screen is set and its init has run.
   */
  public void waitScreen(int id, long timeoutMs) {
    // A null current() throws here, which waitFor treats as not yet.
    waitFor(() -> getInt(current(), "screenId") == id, timeoutMs);
    frames(2);
  }

  /** Polls until the condition holds; AssertionError after timeoutMs. */
  public void waitFor(BooleanSupplier condition, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      try {
        // The condition is tried before the deadline check, so it runs at least once even with
        // timeout 0.
        if (condition.getAsBoolean()) return;
      } catch (RuntimeException e) {
        // state not ready yet (e.g. a null field on the way): keep polling
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met within " + timeoutMs + " ms; emulator errors: " + errors);
      }
      sleep(10);
    }
  }

  /** The display as 0xAARRGGBB pixels, WIDTH * HEIGHT, read on the event thread. */
  public int[] screen() {
    final int[] rgb = new int[WIDTH * HEIGHT];
    onEventThread(() -> {
      MutableImage img = display.getDisplayImage();
      // Before the first paint there is no image, and the pixels stay 0.
      if (img != null) img.getRGB(rgb, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
    });
    return rgb;
  }

  /**
   * Drops the alpha byte: 0xFF123456 gives 0x123456.
   */
  public int pixel(int x, int y) { return screen()[y * WIDTH + x] & 0xFFFFFF; }

  public BufferedImage image() {
    BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    img.setRGB(0, 0, WIDTH, HEIGHT, screen(), 0, WIDTH);
    return img;
  }

  public void save(String pngPath) {
    try {
      ImageIO.write(image(), "png", new File(pngPath));
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** Field path from an object, e.g. get(p.current(), "screen.phase"). */
  public Object get(Object target, String path) {
    // Each part is read from the previous value's runtime class; a null part on the way throws
    // NullPointerException.
    for (String name : path.split("\\.")) target = fieldValue(target.getClass(), target, name);
    return target;
  }

  /** Static field path, first part a class name, e.g. get("GameCanvas.animationMode"). */
  public Object get(String path) {
    int dot = path.indexOf('.');
    Class<?> c = cls(path.substring(0, dot));
    String[] names = path.substring(dot + 1).split("\\.");
    // The first name is a static field, so it is read with no instance.
    Object target = fieldValue(c, null, names[0]);
    for (int i = 1; i < names.length; i++) target = fieldValue(target.getClass(), target, names[i]);
    return target;
  }

  public int getInt(Object target, String path) { return ((Number) get(target, path)).intValue(); }

  public int getInt(String path) { return ((Number) get(path)).intValue(); }

  /** Sets a field (static: target = cls("X")); a number is converted to the field's type. */
  public void set(Object target, String name, Object value) {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    Field f = field(c, name);
    try {
      Object owner = Modifier.isStatic(f.getModifiers()) ? null : target;
      // Field.set widens but does not narrow, so an Integer going into a byte field needs convert
      // first.
      f.set(owner, convert(value, f.getType()));
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  /** Calls a method by name and argument count (static: target = cls("X")) on the calling thread. */
  public Object call(Object target, String name, Object... args) {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Method m : k.getDeclaredMethods()) {
        // The first method with this name and argument count wins, searching the class before its
        // superclasses.
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          try {
            m.setAccessible(true);
            Object[] converted = new Object[args.length];
            for (int i = 0; i < args.length; i++) converted[i] = convert(args[i], m.getParameterTypes()[i]);
            return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, converted);
          } catch (Exception e) {
            // InvocationTargetException is unwrapped so the assertion carries the MIDlet's own
            // exception.
            throw new AssertionError(name + " failed", e.getCause() != null ? e.getCause() : e);
          }
        }
      }
    }
    throw new AssertionError("no method " + name + "/" + args.length + " in " + c);
  }

  /** Destroys the MIDlet and ends its threads, so the next start() is clean. */
  public void stop() {
    // midlet is cleared at the end, so a second call returns here.
    if (midlet == null) return;
    // Taken while the MIDlet still runs; its Display is cancelled after the threads are ended.
    Display d = access().getDisplay();
    try {
      context.getMIDletAccess().destroyApp(true);
    } catch (Throwable t) {
      // destroyApp may throw MIDletStateChangeException; the MIDlet is ended below anyway
    }
    if (MIDletBridge.getCurrentMIDlet() == midlet) {  // destroyApp did not call notifyDestroyed
      MIDletBridge.getMicroEmulator().notifyDestroyed(context);
    }
    MIDletBridge.destroyMIDletContext(context);
    ClassLoader loader = midlet.getClass().getClassLoader();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // Only threads started since start(), other than this one, that run the MIDlet's code are
      // ended.
      if (!threadsBefore.contains(t) && t != Thread.currentThread() && runsCodeOf(t, loader)) end(t);
    }
    cancelDisplay(d);
    MIDlet launcher = MIDletBridge.getCurrentMIDlet();  // the emulator's MIDlet list, shown after an exit
    // The launcher's display is cancelled too, unless no launcher is left or the current MIDlet is
    // still this one.
    DisplayAccess a = launcher == null || launcher == midlet ? null
        : MIDletBridge.getMIDletAccess(launcher).getDisplayAccess();
    if (a != null) cancelDisplay(a.getDisplay());
    midlet = null;
  }

  // ------------------------------------------------------------------------------------------

  private DisplayAccess access() {
    // Prefers the access stored at start, since the MIDlet's own access is gone after
    // notifyDestroyed.
    return displayAccess != null ? displayAccess : context.getMIDletAccess().getDisplayAccess();
  }

  /** Runs r on the emulator's event thread after every event queued so far, and waits for it. */
  private void onEventThread(final Runnable r) {
    final CountDownLatch done = new CountDownLatch(1);
    final Throwable[] failure = new Throwable[1];
    // callSerially queues behind every earlier event, so r runs only after they are handled.
    access().getDisplay().callSerially(() -> {
      try {
        r.run();
      } catch (Throwable t) {
        failure[0] = t;
      } finally {
        done.countDown();
      }
    });
    try {
      // Gives up after 10 s rather than hang the test.
      if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread did not respond");
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    // A failure on the event thread is rethrown on the caller's thread.
    if (failure[0] != null) throw new AssertionError("failed on the event thread", failure[0]);
  }

  private void sync() { onEventThread(() -> { }); }

  /** 5 fits a byte, short or long parameter too. */
  private static Object convert(Object value, Class<?> t) {
    // Non-numbers and non-primitive targets pass through; float, double, char and boolean targets
    // get the value unchanged.
    if (!(value instanceof Number) || !t.isPrimitive()) return value;
    Number n = (Number) value;
    // byteValue keeps the low 8 bits: 300 becomes 44.
    if (t == byte.class) return n.byteValue();
    if (t == short.class) return n.shortValue();
    if (t == int.class) return n.intValue();
    if (t == long.class) return n.longValue();
    return value;
  }

  private static Field field(Class<?> c, String name) {
    // Superclasses are searched too, so inherited private fields are found.
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      try {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new AssertionError("no field " + name + " in " + c);
  }

  private static Object fieldValue(Class<?> c, Object target, String name) {
    try {
      return field(c, name).get(target);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static boolean runsCodeOf(Thread t, ClassLoader loader) {
    // A thread counts as the MIDlet's if its context loader is the MIDlet's or any frame's class
    // comes from that loader.
    if (t.getContextClassLoader() == loader) return true;
    for (StackTraceElement e : t.getStackTrace()) {
      try {
        // With initialize false, looking a class up does not run its static initializers.
        if (Class.forName(e.getClassName(), false, loader).getClassLoader() == loader) return true;
      } catch (Throwable notThere) {
        // a class of the JDK or the emulator that the MIDlet's loader does not see
      }
    }
    return false;
  }

  @SuppressWarnings("deprecation")
  private static void end(Thread t) {
    // Interrupts first and allows 500 ms for the thread to end; stop() is used only if it is still
    // alive.
    t.interrupt();
    try {
      t.join(500);
    } catch (InterruptedException e) {
      // Interrupted while waiting: the thread is left as it is.
      return;
    }
    if (t.isAlive()) {
      try {
        t.stop();
        t.join(1000);
      } catch (Throwable unsupported) {
        // Thread.stop is gone in JDK 20+; the thread is left to finish on its own
      }
    }
  }

  /** Stops the Display's event thread and timer, which the emulator leaves running. */
  private static void cancelDisplay(Display d) {
    // Scans Display's fields by reflection and cancels any Timer or EventDispatcher found; other
    // fields are skipped.
    for (Field f : Display.class.getDeclaredFields()) {
      try {
        f.setAccessible(true);
        Object v = f.get(d);
        if (v instanceof Timer) ((Timer) v).cancel();
        else if (v != null && v.getClass().getName().equals("org.microemu.device.ui.EventDispatcher")) {
          v.getClass().getMethod("cancel").invoke(v);
        }
      } catch (Exception e) {
        // not a field we stop
      }
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // An interrupt while sleeping fails the test.
      throw new AssertionError(e);
    }
  }
}
