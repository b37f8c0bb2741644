package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import billing.Billing;
import current.RPGMIDlet;

/**
 * The purchase screen. Mode 0 sells the full version, modes 1 to 3 the extras of the map's menu
 * (1 restores the party's HP, 2 the strong mode, 3 a stock of revives), mode 4 a revive after the
 * party is wiped. The payment goes to Billing; only a paid purchase sets result to 1.
 */
public final class Menu
{
  /**
   * The /text/menu table, loaded by init.
   */
  public static String[] texts;
  /**
   * True while a purchase screen is up, so the pause overlay is not shown over it.
   */
  public static boolean noSound;

  // Product names handed to Billing, by mode. Modes 0 and 2 are kept as bought flags.
  private static final String[] products = {"lu_1_zhengban", "lu_1_heal", "lu_1_strong", "lu_1_revive", "lu_1_relive"};
  // Index in texts of each mode's page text ('|' starts a new line) and of its price.
  private static final int[] pageTexts = {0, 9, 10, 11, 1};
  private static final int[] priceTexts = {2, 12, 13, 14, 17};
  // Revives stored by a mode 3 purchase.
  private static final int revivePack = 3;
  private static final String storeName = "lu_1_menu";

  /**
   * Product names of bought flags (modes 0 and 2 only). init loads this list from the store and
   * save writes it back.
   */
  private static Vector bought = new Vector();
  /**
   * The revive stock, stored in the same record as bought.
   */
  private static int pending;

  public int result;
  private Graphics graphics;
  private GameCanvas canvas;
  private int mode;
  private String[] lines;
  // Shown in place of the price once the player has confirmed; null while the offer stands.
  private String message;

  public Menu(Graphics graphics, GameCanvas canvas)
  {
    this.graphics = graphics;
    this.canvas = canvas;
  }

  /**
   * Loads the texts and the stored purchases.
   */
  public static void init()
  {
    try
    {
      DataInputStream in = new DataInputStream(Menu.class.getResourceAsStream("/text/menu"));
      // The count is a signed byte, so the table holds at most 127 strings.
      int n = in.readByte();
      texts = new String[n];

      for (int i = 0; i < n; ++i)
      {
        texts[i] = in.readUTF();
      }

      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // The store holds one record: int pending, byte n, n x UTF bought flag.
    bought = new Vector();
    // These are reset before the read, so a missing or unreadable store leaves no purchases and no
    // revives.
    pending = 0;

    try
    {
      RecordStore store = RecordStore.openRecordStore(storeName, true);

      // Only record 1 is used. A new store has no records, so the defaults above stay.
      if (store.getNumRecords() > 0)
      {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        pending = in.readInt();

        for (int n = in.readByte(); n > 0; --n)
        {
          bought.addElement(in.readUTF());
        }
      }

      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static void save()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(pending);
      // The count is one byte. Only modes 0 and 2 add flags, each at most once, so it stays small.
      out.writeByte(bought.size());

      for (int i = 0; i < bought.size(); ++i)
      {
        out.writeUTF((String)bought.elementAt(i));
      }

      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(storeName, true);

      // Record 1 is overwritten in place. On an empty store addRecord creates it as record 1, the
      // one init reads.
      if (store.getNumRecords() > 0)
      {
        store.setRecord(1, data, 0, data.length);
      }
      else
      {
        store.addRecord(data, 0, data.length);
      }

      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Whether the named product has been bought.
   */
  public static boolean isDone(String name)
  {
    return bought.contains(name);
  }

  /**
   * The revives in stock; applyChoice stores what is left after one is used.
   */
  public static int takePending()
  {
    return pending;
  }

  /**
   * Replaces the revive stock and writes it to the store at once.
   */
  public static void applyChoice(int count)
  {
    pending = count;
    save();
  }

  public void setMode(int mode)
  {
    this.mode = mode;
    // A width of 186 fits the 190-wide body, which is drawn 2 pixels in from its left edge.
    lines = TitleScreen.wrapText(texts[pageTexts[mode]], '|', 186);
  }

  /**
   * Blocks until the player leaves: -6/-5 asks Billing for the payment, -7 leaves; after an
   * answer the next of these keys closes the screen.
   */
  public void show()
  {
    // The caller's two icon indices are copied here and put back on exit.
    int[] savedIcons = new int[2];
    System.arraycopy(GameCanvas.iconIndex, 0, savedIcons, 0, 2);
    GameCanvas.iconIndex[0] = 1;
    GameCanvas.iconIndex[1] = 2;
    noSound = true;
    result = 0;
    message = null;
    TitleScreen.clearKeyState(canvas);
    boolean running = true;

    while (running)
    {
      draw();

      int key = canvas.pollKey();

      if (key == -6 || key == -5 || key == -7)
      {
        // -7 always closes, even before any purchase, which leaves result at 0. Once message is
        // set, any of the three keys closes.
        if (message != null || key == -7)
        {
          running = false;
        }
        else
        {
          // buy sets message on every path, so the next confirm closes the screen and cannot pay a
          // second time.
          buy();
          GameCanvas.iconIndex[0] = 0;
        }
      }

      TitleScreen.sleepMillis(80);
      canvas.refresh();
    }

    TitleScreen.clearKeyState(canvas);
    System.arraycopy(savedIcons, 0, GameCanvas.iconIndex, 0, 2);
    noSound = false;
  }

  private void buy()
  {
    // A bought flag is not sold twice.
    if ((mode == 0 || mode == 2) && isDone(products[mode]))
    {
      message = texts[19];
      return;
    }

    // If the payment is refused, nothing is saved and result stays 0.
    if (!Billing.pay(products[mode]))
    {
      message = texts[3];
      return;
    }

    switch (mode)
    {
      case 0:
        bought.addElement(products[0]);
        break;
      case 1:
        // The current HP is maxHp, the maximum calcAttack(0).
        Vector roles = RPGMIDlet.instance.roleManger.roles;

        for (int i = 0; i < roles.size(); ++i)
        {
          Role role = (Role)roles.elementAt(i);
          role.maxHp = role.calcAttack(0);
        }

        break;
      case 2:
        bought.addElement(products[2]);
        GameController.strongEnabled = true;
        break;
      case 3:
        // Each purchase adds 3 to the stock, with no upper limit.
        pending += revivePack;
        break;
      default:
        // Mode 4: the caller revives the party.
        break;
    }

    // This runs after every paid purchase, including modes 1 and 4, which change neither the flags
    // nor the stock.
    save();
    result = 1;
    message = texts[4];
  }

  private void draw()
  {
    int x = ScreenLayout.offsetX;
    int y = ScreenLayout.offsetY;
    int lineHeight = TitleScreen.font.getHeight();
    TitleScreen.drawPanel(x, y, graphics);
    graphics.setFont(TitleScreen.font);
    x += 5;
    y += 5;
    graphics.setColor(6576726);
    graphics.fillRect(x, y, 190, lineHeight + 2);
    graphics.setColor(16777215);
    // The title is centred as (screenWidth - width) >> 1, since - binds tighter than >>. For
    // example, 240 and 100 give 70.
    graphics.drawString(texts[5], TitleScreen.screenWidth - TitleScreen.font.stringWidth(texts[5]) >> 1, y + 1, 0);
    y += lineHeight + 4;
    // 220 is the panel height and 7 the bottom margin, as in the map's menu.
    int bodyHeight = 220 - (y - ScreenLayout.offsetY) - 7;
    graphics.setColor(6576726);
    graphics.fillRect(x, y, 190, bodyHeight);
    // For a 16-pixel font the title band ends 25 below offsetY, so the body is 220 - 25 - 7 = 188
    // high. The clip keeps the page text inside it.
    graphics.setClip(x, y, 190, bodyHeight);
    graphics.setColor(16777215);
    int rowY = y + 2;

    // Lines past the body height are clipped. There is no scrolling.
    for (int i = 0; i < lines.length; ++i)
    {
      graphics.drawString(lines[i], x + 2, rowY, 0);
      rowY += lineHeight;
    }

    // The price, or the answer once there is one, sits on the last line of the panel.
    String s = message != null ? message : texts[priceTexts[mode]];
    // The price band is painted over whatever text row falls at the bottom of the body.
    rowY = y + bodyHeight - lineHeight - 2;
    graphics.setColor(6576726);
    graphics.fillRect(x, rowY, 190, lineHeight + 2);
    graphics.setColor(16773497);
    graphics.drawString(s, TitleScreen.screenWidth - TitleScreen.font.stringWidth(s) >> 1, rowY, 0);
    // The clip is reset to the full screen so that later drawing is not confined to the body.
    graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
  }
}
