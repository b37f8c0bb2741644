/*
 * Runs the title flow on its own thread. The constructor reads the settings resource, sets the
 * font and layout, and loads the title images. run then shows the logo splash, the "push any key"
 * screen and a five-item menu. Each screen is a polling loop that draws into the shared buffer
 * graphics, calls refresh and sleeps. Menu items hand control to GameController, OptionMenu or an
 * info screen, and the title assets are reloaded after a game loop returns. Static helpers serve
 * other screens: text wrapping, clipped drawing, key waiting, sleeping, and MIDI playback with a
 * volume kept within 0..100.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class TitleScreen extends GameCanvas implements Runnable
{

  /**
   * MIDI volume level. adjustVolume keeps it within 0..100 and it is applied to each new player;
   * if adjustVolume brings it to 0, the current player is stopped.
   */
  public static int volume = 20;
  /**
   * Path of the last tune requested. playMusic records it even while music is disabled, so
   * resumeMusic and adjustVolume can restart it later.
   */
  public static String currentMusic;
  /**
   * While false, playMusic only records the path and plays nothing. loadResources sets it to true,
   * and so does adjustVolume when the volume rises with no player open.
   */
  public static boolean musicEnabled;
  /**
   * Loop count handed to setLoopCount on each player that playMusic creates.
   */
  public static int loopCount;

  /**
   * Alternates between 0 and 1 on each drawCursor call and is added to the cursor's x, so the
   * cursor shifts one pixel every frame.
   */
  public static int cursorBlink;
  public static Image cursorImage;

  /**
   * Set in the constructor to the most recently built title screen.
   */
  public static TitleScreen instance;

  public static Image frameImage;
  public static VolumeControl volumeControl;

  /**
   * Selected menu row, from 0 to 4. handleMenuInput wraps it at both ends and activateMenuItem
   * maps it to new game, load, options, option menu mode 1 or the info screen.
   */
  public int menuIndex;

  /**
   * runMainMenu keeps looping while this is true.
   */
  public boolean running;

  /**
   * keyPressed sets it; pollKey and pauseGame zero it.
   */
  private int lastKey;

  /**
   * pauseGame sets it when the canvas is hidden and resumeGame clears it when the canvas is shown
   * again.
   */
  public boolean paused;
  /**
   * Number of gold particles. loadResources sets it to 15 before initParticles sizes the particle
   * arrays from it.
   */
  public int particleCount;

  /**
   * Logical screen size used for drawing and centring. canvasWidth and canvasHeight hold the real
   * canvas size, and clearBottomArea blacks out any strip below screenHeight.
   */
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public static int canvasWidth;
  public static int canvasHeight;

  /**
   * Read from the settings resource. setupLayout picks the medium font size (0) when this is true
   * and the small size (8) otherwise.
   */
  public boolean useLargeFont;

  /**
   * Origin of the 176x200 play area centred on the logical screen: with 240x320 it is (32, 60), as
   * computed by computeOffsets.
   */
  public static int offsetX;
  public static int offsetY;

  /**
   * Buffer graphics from getBufferGraphics. It is shared with DialogScreen, OptionMenu and
   * GameController, so their drawing lands in the same buffer.
   */
  public Graphics graphics;

  /**
   * Parallel per-particle arrays, all indexed by particle number. releaseImages drops them and
   * initParticles reallocates them through loadResources.
   */
  public int[] particleFrame;
  public int[] particleSpeedY;
  public int[] particleSpeedX;
  public int[] particleX;
  public int[] particleY;
  public int[] particleTransform;

  /**
   * charWidth is the width of the full-width zero glyph in the chosen font. lineHeight is fixed at
   * 17 and spaces the lines in showMessage.
   */
  public static int charWidth;
  public static int lineHeight;
  public static int linesPerPage;

  /**
   * Font with default face and style in the small size. wrapText measures with this font, not with
   * the one setupLayout picks.
   */
  public static Font font = Font.getFont(0, 0, 8);

  /**
   * One int per logical screen row (320 by default), filled by Action helpers and passed to
   * GameController.
   */
  public int[] scanlineBuffer;

  /**
   * Replaced with a new instance by prepareNewGame before each new or loaded game.
   */
  public GameData gameData;
  public DialogScreen saveManager;

  /**
   * Null while no tune is open. stopMusic closes the player and clears both this and
   * volumeControl.
   */
  public static Player musicPlayer;
  public Image backgroundImage;
  public Image pushAnyKeyImage;
  /**
   * Five-frame strip drawn once per particle, with that particle's frame and transform set before
   * each paint.
   */
  public Sprite titleGoldSprite;
  public Image titleTextImage;
  public Image selectImage;

  /**
   * The order matters: readScreenSettings sets useLargeFont before loadResources calls setupLayout
   * to pick the font, and graphics must exist before loadResources passes it to DialogScreen.
   */
  public TitleScreen()
  {
    menuIndex = 0;
    running = true;
    instance = this;
    readScreenSettings();
    graphics = getBufferGraphics();
    graphics.setFont(font);
    (Display.getDisplay(RPGMIDlet.instance)).setCurrent(this);
    loadResources();
  }

  /**
   * Loads or reloads the title assets. It runs after construction and again after each game, once
   * releaseImages has dropped the background, prompt, sprite and particles. Static images behind
   * null checks are loaded only once, while the background and the arrow are reloaded on every
   * call. If an image fails, the exception is printed and the rest of the try block, including
   * Menu.init, is skipped; the gold sprite and the particles are still created.
   */
  private void loadResources()
  {
    setupLayout();
    paused = false;
    // Must run before initParticles, because each starting particle x includes offsetX.
    computeOffsets();
    scanlineBuffer = new int[screenHeight];
    particleCount = 15;

    if (saveManager == null)
    {
      saveManager = new DialogScreen(this, graphics);
    }

    musicEnabled = true;

    try
    {
      ArrowAssets.scrollImage = Image.createImage("/images/system/arrow.png");
      backgroundImage = Image.createImage("/images/system/title_background.png");

      if (cursorImage == null)
      {
        cursorImage = Image.createImage("/images/system/title_cursor.png");
      }

      if (titleTextImage == null)
      {
        titleTextImage = Image.createImage("/images/system/title_text.png");
      }

      if (selectImage == null)
      {
        selectImage = Image.createImage("/images/system/title_select.png");
      }

      if (pushAnyKeyImage == null)
      {
        pushAnyKeyImage = Image.createImage("/images/system/title_pushanykey.png");
      }

      if (icons == null)
      {
        icons = new Image[4];

        for (int i = 0; i < icons.length; ++i)
        {
          icons[i] = Image.createImage(new StringBuffer().append("/images/button_").append(i).append(".png")
                       .toString());
        }
      }

      if (frameImage == null)
      {
        frameImage = Image.createImage("/images/system/menu.png");
      }

      Menu.init();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Five columns in one row, so each frame is one fifth of the image width.
    titleGoldSprite = loadSprite("/images/system/title_gold.png", 5, 1);
    initParticles(particleCount);
  }

  // Splits text into lines at the separator and wherever a line would exceed maxWidth
  public static String[] wrapText(String text, char separator, int maxWidth)
  {
    // i marks where the current line starts and j is the scan position; each emitted line is a
    // substring that starts at i.
    Vector v = new Vector();
    int i = 0;
    int j = 0;

    while (j < text.length())
    {
      // When the line starts on a separator, j skips the whole run of separators and the next line
      // starts where the run ends, so no empty line is emitted.
      if (text.charAt(i) == separator)
      {
        while (j < text.length() && text.charAt(j) == separator)
        {
          ++j;
        }

        i = j;
        // Back to the loop test, which ends the split when the run reached the end of the text.
        continue;
      }

      char ch = text.charAt(j);

      // Once text[i..j) is wider than maxWidth, the line is cut one character short and that
      // character starts the next line. For example, if "abcd" is too wide at j=4, "abc" is added
      // and i becomes 3.
      if (i < j && font.stringWidth(text.substring(i, j)) > maxWidth)
      {
        v.addElement(text.substring(i, j - 1));
        i = j - 1;
        continue;
      }

      // A separator ends the line and is not kept in it; i and j then move past it.
      if (ch == separator && i < j)
      {
        v.addElement(text.substring(i, j));
        i = j + 1;
        ++j;
      }

      ++j;

      // Flushes whatever remains once the scan reaches the end of the text.
      if (j == text.length() && i < j)
      {
        v.addElement(text.substring(i, j));
        break;
      }
    }

    // For empty text the loop never runs, so the result is an empty array.
    String[] lines = new String[v.size()];

    for (int k = 0; k < lines.length; ++k)
    {
      lines[k] = (String)v.elementAt(k);
    }

    return lines;
  }

  public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int srcW, int srcH, int transform, int destX, int destY)
  {
    // An anchor of 0 puts destX and destY at the top-left corner of the drawn region.
    graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, destX, destY, 0);
  }

  public final void run()
  {
    // The label table is loaded first because every later screen draws text from Labels.
    Labels.loadTable();

    // In this mode the splash and the menu are skipped: a game starts at once and the app quits
    // when it returns.
    if (GameData.cheatMode)
    {
      startGame();
      quitGame();
    }
    else
    {
      showLogoSplash();
      showTitleScreen();
      runMainMenu();
    }
  }

  /**
   * Reads the real canvas size, resets the clip to the whole canvas and sets the font. lineHeight
   * stays 17 for either font size.
   */
  private void setupLayout()
  {
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    linesPerPage = 2;
    graphics.setClip(0, 0, canvasWidth, canvasHeight);

    Font font;

    if (useLargeFont)
    {
      font = Font.getFont(0, 0, 0);
    }
    else
    {
      font = Font.getFont(0, 0, 8);
    }

    graphics.setFont(font);
    lineHeight = 17;
    charWidth = font.charWidth(Labels.fullWidthZero);
  }

  private static void computeOffsets()
  {
    offsetX = (screenWidth - 176) / 2;
    offsetY = (screenHeight - 200) / 2;
  }

  /**
   * Plays three stages at 100 ms per tick: the first logo for 10 ticks, the second logo for 10
   * ticks, then a 19-frame sprite animation with one frame per tick. Between stages the screen is
   * filled white. A logo that fails to load is printed and left null.
   */
  private void showLogoSplash()
  {
    Image[] logoImages;

    logoImages = new Image[2];

    for (int i = 0; i < logoImages.length; ++i)
    {
      try
      {
        logoImages[i] = Image.createImage(new StringBuffer().append("/images/logo").append(i + 1).append(".png")
                                          .toString());
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
    }

    // Its 19 columns match the 19 ticks that stage 2 lasts.
    Sprite sp = loadSprite("/images/system/e7play.png", 19, 1);

    sp.setPosition((screenWidth - sp.getWidth()) / 2, (screenHeight - sp.getHeight()) / 2);

    boolean showing = true;
    int stage = 0;
    int counter = 0;

    while (showing)
    {
      switch (stage)
      {
        case 0:
          // Subtraction binds tighter than the shift, so this computes (screenWidth - width) >> 1,
          // the centred x.
          graphics.drawImage(logoImages[0], screenWidth - logoImages[0].getWidth() >> 1,
                             screenHeight - logoImages[0].getHeight() >> 1, 0);

          if (++counter >= 10)
          {
            stage = 1;
            counter = 0;
            fillScreen(graphics, 16777215);
          }
          break;
        case 1:
          graphics.drawImage(logoImages[1], screenWidth - logoImages[1].getWidth() >> 1,
                             screenHeight - logoImages[1].getHeight() >> 1, 0);

          if (++counter >= 10)
          {
            stage = 2;
            counter = 0;
            fillScreen(graphics, 16777215);
            StageMap.playSoundFile("/sound/system/", "logo.mid", 1);
          }
          break;
        case 2:
          sp.paint(graphics);
          sp.nextFrame();

          if (++counter >= 19)
          {
            showing = false;
          }
          break;
        default:
          break;
      }

      // While pauseGame has raised showMessage, the splash freezes here, polling every 100 ms
      // until keyPressed clears the flag on key -7.
      if (this.showMessage)
      {
        while (this.showMessage)
        {
          sleepMillis(100);
        }
      }
      else
      {
        sleepMillis(100);
      }

      refresh();
    }

    // Holds the last frame for half a second before fading out the logo sound.
    sleepMillis(500);
    StageMap.fadeOutSound(false, 0);
  }

  /**
   * Repeats a 200 ms frame until pollKey returns a nonzero key. Each frame clears to black, draws
   * the background centred vertically, the blinking prompt and the particles.
   */
  private void showTitleScreen()
  {
    System.out.println(new StringBuffer().append(getWidth()).append(" ").append(getHeight())
                         .toString());

    animateCharacters();
    clearKeyState(this);
    StageMap.playSoundFile("/sound/system/", "title.mid", -1);

    // The "push any key" image blinks: hidden for one frame in every five
    for (int timer = 0; pollKey() == 0; sleepMillis(200))
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      graphics.drawImage(backgroundImage, 0, screenHeight - backgroundImage.getHeight() >> 1, 0);

      timer += 200;

      // timer goes 200, 400, 600 and 800 with the prompt drawn, then reaches 1000, resets to 0 and
      // skips the prompt for that frame.
      if (timer >= 1000)
      {
        timer = 0;
      }
      else
      {
        // The prompt is centred horizontally with its bottom edge on screenHeight.
        graphics.drawImage(pushAnyKeyImage, screenWidth - pushAnyKeyImage.getWidth() >> 1,
                           screenHeight - pushAnyKeyImage.getHeight(), 0);
      }

      // Particles move in a 176x200 box starting at (0,0) and are drawn shifted by the play-area
      // offsets.
      updateParticles(0, 0, 176, 200, particleCount, offsetX, offsetY);
      clearBottomArea(graphics);
      refresh();
    }
  }

  /**
   * titleTextImage and selectImage each hold five equal rows, so step is one fifth of the height.
   * Each menu row is clipped out of one of them, and the selected row comes from selectImage. With
   * the default offsets the text column starts at (189, 201).
   */
  private void runMainMenu()
  {
    clearKeyState(this);

    int textX = 157 + offsetX;
    int textY = 141 + offsetY;
    int step = titleTextImage.getHeight() / 5;

    // Resets the two iconIndex entries for the menu. Other screens set their own pairs and restore
    // or reset them when they leave.
    iconIndex[0] = 0;
    iconIndex[1] = 0;

    while (running)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      graphics.drawImage(backgroundImage, 0, screenHeight - backgroundImage.getHeight() >> 1, 0);

      for (int i = 0; i <= 4; ++i)
      {
        int y = textY + i * step;

        if (i == menuIndex)
        {
          drawClippedImage(graphics, selectImage, 0, i * step, selectImage.getWidth(), step, textX, y);
          drawCursor(textX - cursorImage.getWidth() - 3, y);
        }
        else
        {
          drawClippedImage(graphics, titleTextImage, 0, i * step, selectImage.getWidth(), step, textX, y);
        }
      }

      updateParticles(0, 0, 176, 200, particleCount, offsetX, offsetY);
      clearBottomArea(graphics);
      refresh();
      // Input is read after the frame is drawn, so a menu move shows on the next frame, 200 ms
      // later.
      handleMenuInput();
      sleepMillis(200);
    }
  }

  /**
   * Shows a width x height window at (srcX, srcY) of the image by drawing the whole image shifted
   * and clipping to the window. The clip is then reset to the full logical screen, replacing any
   * clip the caller had set.
   */
  public static void drawClippedImage(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY)
  {
    graphics.setClip(destX, destY, width, height);
    graphics.drawImage(image, destX - srcX, destY - srcY, 0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Key -1 moves up and -2 moves down, wrapping within 0..4 (up from 0 goes to 4). Key -5 or -6
   * activates the selected row.
   */
  private void handleMenuInput()
  {
    int key;

    if ((key = pollKey()) == -1)
    {
      if (--menuIndex < 0)
      {
        menuIndex = 4;
      }
    }
    else if (key == -2)
    {
      if (++menuIndex > 4)
      {
        menuIndex = 0;
      }
    }
    else if (key == -5 || key == -6)
    {
      activateMenuItem();
    }
  }

  private void activateMenuItem()
  {
    OptionMenu optionMenu;

    switch (menuIndex)
    {
      case 0:
        startGame();
        break;
      case 1:
        loadGame();
        break;
      case 2:
        openOptionMenu();
        break;
      case 3:
        (optionMenu = new OptionMenu(this, graphics, 1)).run();
        break;
      case 4:
        showInfoScreen();
        break;
      default:
        break;
    }
  }

  /**
   * Saves the current iconIndex pair, shows label 98 centred on black, and sets the pair back once
   * key -7 leaves the loop. Key -6 quits the app from here.
   */
  private void showInfoScreen()
  {
    boolean looping = true;
    int[] savedIcons = new int[2];

    System.arraycopy(iconIndex, 0, savedIcons, 0, 2);

    iconIndex[0] = 1;
    iconIndex[1] = 2;

    while (looping)
    {
      int key;

      if ((key = pollKey()) == -6)
      {
        quitGame();
      }
      else
      {
        if (key == -7)
        {
          looping = false;
        }
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString(Labels.strings[98], screenWidth - graphics.getFont().stringWidth(Labels.strings[98]) >> 1,
                          screenHeight - graphics.getFont().getHeight() >> 1, 0);
      refresh();
      sleepMillis(100);
    }

    System.arraycopy(savedIcons, 0, iconIndex, 0, 2);
  }

  /**
   * Builds fresh game data and opens a DialogScreen with an initial encoded save; if that fails, a
   * message is shown and quitGame is called. When GameData.vibrateOn is set, a slot must then be
   * chosen or created, and a refusal clears ok so the game is skipped. gameLoop blocks until the
   * game ends, after which the title assets, icons and music are restored.
   */
  private void startGame()
  {
    prepareNewGame();

    boolean ok = true;
    DialogScreen dialog;

    if (!(dialog = new DialogScreen(this, graphics)).open(gameData, buildSaveData()))
    {
      showMessage(null, Labels.getText10Wrapped());
      quitGame();
    }

    if (GameData.vibrateOn)
    {
      if (dialog.hasSaveData())
      {
        if (dialog.selectSlot(dialog.currentSlot(), false))
        {
          showMessage(null, Labels.getWrappedText11());
          dialog.setSlot(dialog.selectedSlot());
        }
        else
        {
          showMessage(null, Labels.getSingleText12());
          ok = false;
        }
      }
      else
      {
        if (dialog.promptNew(true))
        {
          dialog.setSlot(dialog.selectedSlot());
        }
        else
        {
          showMessage(null, Labels.getWrappedText13());
          showMessage(null, Labels.getWrappedText14());
          ok = false;
        }
      }
    }

    if (ok)
    {
      // Title images and particle arrays are dropped before the game runs; loadResources restores
      // them afterwards.
      releaseImages();
      StageMap.fadeOutSound(false, 0);

      GameController controller;
      (controller = new GameController(this, graphics, scanlineBuffer, gameData)).gameLoop();

      // The controller reference is cleared once its loop has returned.
      GameController.instance = null;

      GameCanvas.iconIndex[0] = 1;
      GameCanvas.iconIndex[1] = 0;

      loadResources();
      StageMap.fadeOutSound(false, 0);
      StageMap.playSoundFile("/sound/system/", "title.mid", -1);
      animateCharacters();
    }
  }

  public final void drawCursor(int x, int y)
  {
    graphics.drawImage(cursorImage, x + cursorBlink, y, 0);
    cursorBlink = cursorBlink == 0 ? 1 : 0;
  }

  /**
   * When openStore(true) succeeds, the save is restored into the fresh game data and played, with
   * Action.applyStatus(5) between building the controller and starting its loop. Otherwise a red
   * message is drawn at mid-screen until any key is pressed. Either way iconIndex ends as 1, 0.
   */
  private void loadGame()
  {
    prepareNewGame();

    DialogScreen dialog;

    if ((dialog = new DialogScreen(this, graphics)).openStore(true))
    {
      releaseImages();
      StageMap.fadeOutSound(false, 0);
      dialog.setStore(dialog.getStore());
      restoreSave(dialog);

      GameController controller = new GameController(this, graphics, scanlineBuffer, gameData);
      Action.applyStatus(5);
      controller.gameLoop();
      GameController.instance = null;
      loadResources();
      StageMap.fadeOutSound(false, 0);
      StageMap.playSoundFile("/sound/system/", "title.mid", -1);
      animateCharacters();
    }
    else
    {
      GameCanvas.iconIndex[0] = 0;
      GameCanvas.iconIndex[1] = 2;
      clearKeyState(this);

      // This loop redraws the message strip with no sleep between frames until a key arrives.
      while (pollKey() == 0)
      {
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight / 2, screenWidth, graphics.getFont().getHeight() + 2);
        graphics.setColor(255, 0, 0);
        String s = Labels.getText15();
        graphics.drawString(s, screenWidth - font.stringWidth(s) >> 1, screenHeight / 2 + 2, 0);
        refresh();
      }
    }

    GameCanvas.iconIndex[0] = 1;
    GameCanvas.iconIndex[1] = 0;
  }

  private static void quitGame()
  {
    StageMap.fadeOutSound(false, 0);
    RPGMIDlet.instance.quitApp();
  }

  private void openOptionMenu()
  {
    OptionMenu optionMenu;
    (optionMenu = new OptionMenu(this, graphics, 0)).run();
  }

  /**
   * A null or empty url is replaced with a default address. In MIDP, platformRequest returning
   * true means the request is only handled after the MIDlet exits, so the app quits.
   */
  public static void openPlatformUrl(String url)
  {
    try
    {
      if (url == null || url.equals(""))
      {
        url = "http://game.developer.example/";
      }

      if (RPGMIDlet.instance.platformRequest(url))
      {
        quitGame();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Resets the shared state for a game: a new item pack and GameData, the role manager with roles
   * 1 to 5, and the font table. It must run before restoreSave so the loaded values go into fresh
   * objects.
   */
  private void prepareNewGame()
  {
    iconIndex[0] = 4;
    iconIndex[1] = 3;
    MapEvent.eventsHalted = false;
    RPGMIDlet.instance.pack = new ItemPack();
    gameData = new GameData();
    initRoleManager();
    Initializer.loadFontTable();
  }

  private static void initRoleManager()
  {
    (RPGMIDlet.instance.roleManger = new ComponentManager()).addRole(1);
    RPGMIDlet.instance.roleManger.addRole(2);
    RPGMIDlet.instance.roleManger.addRole(3);
    RPGMIDlet.instance.roleManger.addRole(4);
    RPGMIDlet.instance.roleManger.addRole(5);
  }

  /**
   * Only the per-instance title assets are dropped; static images such as the cursor and the frame
   * stay loaded. System.gc then asks the VM to reclaim them before the game starts.
   */
  private void releaseImages()
  {
    backgroundImage = null;
    pushAnyKeyImage = null;
    titleGoldSprite = null;
    particleFrame = null;
    particleSpeedY = null;
    particleSpeedX = null;
    particleX = null;
    particleY = null;
    particleTransform = null;
    System.gc();
  }

  /**
   * Fills scanlineBuffer with 0, then draws five frames 200 ms apart. Frame i calls
   * Action.drawPixels 5 - i times, so the frames get 5, 4, 3, 2 and 1 passes.
   */
  private void animateCharacters()
  {
    Action.fillPixels(scanlineBuffer, 0);

    for (int i = 0; i < 5; ++i)
    {
      clearBottomArea(graphics);
      graphics.drawImage(backgroundImage, 0, screenHeight - backgroundImage.getHeight() >> 1, 0);

      for (int j = i; j < 5; ++j)
      {
        Action.drawPixels(graphics, scanlineBuffer);
      }

      refresh();
      sleepMillis(200);
    }
  }

  /**
   * Each speed is 1..3 per axis, y is 0..199, the frame is 0..4 and the transform is 0..7,
   * matching the eight Sprite transforms. Java's remainder keeps the sign of the dividend, so x
   * before the offset falls in -175..175.
   */
  private void initParticles(int count)
  {
    particleSpeedY = new int[count];
    particleSpeedX = new int[count];
    particleX = new int[count];
    particleY = new int[count];
    particleFrame = new int[count];
    particleTransform = new int[count];

    for (int i = 0; i < count; ++i)
    {
      particleSpeedX[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
      particleSpeedY[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
      particleX[i] = Actor.random.nextInt() % 176 + offsetX;
      particleY[i] = Math.abs(Actor.random.nextInt() % 200);
      particleFrame[i] = Math.abs(Actor.random.nextInt() % 5);
      particleTransform[i] = Math.abs(Actor.random.nextInt() % 8);
    }
  }

  // Moves the gold particles, respawning those that leave the area, and paints them
  private void updateParticles(int areaX, int areaY, int areaWidth, int areaHeight, int count, int drawOffsetX, int drawOffsetY)
  {
    // Particles move down and to the right. Only x decides a respawn, when it passes areaWidth.
    for (int i = 0; i < count; ++i)
    {
      particleY[i] += particleSpeedY[i];

      if ((particleX[i] += particleSpeedX[i]) > areaWidth)
      {
        // The remainder can be negative, so a respawned particle can start left of or above the
        // area. For example, a remainder of -100 gives x = -100 before the draw offset.
        particleX[i] = Actor.random.nextInt() % areaWidth + areaX;
        particleY[i] = Actor.random.nextInt() % areaHeight + areaY;
        particleSpeedX[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
        particleSpeedY[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
        particleFrame[i] = Math.abs(Actor.random.nextInt() % 5);
      }

      // Each particle has an 8-in-200 (4%) chance per frame of changing its transform. Cases 1 to
      // 3 also add 1, 2 or 3 to both speeds, and those speeds persist until the next respawn.
      switch (Math.abs(Actor.random.nextInt() % 200))
      {
        case 0:
          particleTransform[i] = 0;
          break;
        case 1:
          particleTransform[i] = 1;
          ++particleSpeedX[i];
          ++particleSpeedY[i];
          break;
        case 2:
          particleTransform[i] = 2;
          particleSpeedX[i] += 2;
          particleSpeedY[i] += 2;
          break;
        case 3:
          particleTransform[i] = 3;
          particleSpeedX[i] += 3;
          particleSpeedY[i] += 3;
          break;
        case 4:
          particleTransform[i] = 4;
          break;
        case 5:
          particleTransform[i] = 5;
          break;
        case 6:
          particleTransform[i] = 6;
          break;
        case 7:
          particleTransform[i] = 7;
          break;
        default:
          break;
      }

      titleGoldSprite.setTransform(particleTransform[i]);
      titleGoldSprite.setPosition(particleX[i] + drawOffsetX, particleY[i] + drawOffsetY);
      titleGoldSprite.setFrame(particleFrame[i]);
      titleGoldSprite.paint(graphics);
    }
  }

  /**
   * A touch in the bottom-left corner, one icon wide and one icon tall, acts as key -6, and the
   * same area at the bottom right acts as -7. Both checks use the size of icons[0], and any other
   * touch is ignored.
   */
  public final void pointerPressed(int x, int y)
  {
    int bottomY = screenHeight - icons[0].getHeight();

    if (x <= icons[0].getWidth() && y >= bottomY)
    {
      keyPressed(-6);
    }
    else if (x >= screenWidth - icons[0].getWidth() && y >= bottomY)
    {
      keyPressed(-7);
    }
  }

  /**
   * Save layout: record 1 holds the party, 2 the item pack, 8 player data, 9 flags, 10 counters,
   * and item tables from 11 on.
   */
  private void restoreSave(DialogScreen dialog)
  {
    // Each reader catches its own exceptions, so a bad or missing record leaves that part at its
    // default and reading goes on. The store is closed only after all the readers finish.
    RecordStore store;
    store = dialog.getStore();
    DialogScreen.readPack(store, 2);
    DialogScreen.readParty(store, 1);
    readPlayerRecord(store, 8);
    readFlagRecord(store, 9);
    readStatRecord(store, 10);
    readZoneFlagRecords(store, 11);
    DialogScreen.closeStore(store);
  }

  /**
   * Decodes the player record with SaveEncoder and copies the hero's image, facing, map, position,
   * speed and think timer into gameData, plus the event music into StageMap.
   */
  private void readPlayerRecord(RecordStore store, int recordId)
  {
    SaveEncoder encoder = new SaveEncoder();

    try
    {
      encoder.decode(store.getRecord(recordId));

      gameData.heroImage = encoder.heroImage;
      gameData.heroFacing = encoder.facing;
      gameData.mapId = encoder.mapId;
      gameData.heroX = encoder.posX;
      gameData.heroY = encoder.posY;
      gameData.heroSpeed = encoder.speed;
      gameData.heroThinkTimer = encoder.thinkTimer;
      StageMap.eventMusic = encoder.eventMusic;
    }
    catch (RecordStoreNotOpenException e)
    {
      e.printStackTrace();
    }
    catch (InvalidRecordIDException e)
    {
      e.printStackTrace();
    }
    catch (RecordStoreException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Reads one byte per flag, in flagTable order. A byte of 0 sets the flag to true; other values
   * leave it as the new GameData had it. A short record ends in an exception that is caught, so
   * the remaining flags stay untouched.
   */
  private void readFlagRecord(RecordStore store, int recordId)
  {
    try
    {
      byte[] data = store.getRecord(recordId);
      ByteArrayInputStream baStream = new ByteArrayInputStream(data);
      DataInputStream dataStream = new DataInputStream(baStream);

      for (int i = 0; i < gameData.flagTable.length; ++i)
      {
        byte value;

        if ((value = dataStream.readByte()) == 0)
        {
          gameData.flagTable[i] = true;
        }
      }

      dataStream.close();
      baStream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Reads one big-endian 4-byte int per counter, in counterTable order. A short record stops
   * early, and the later counters keep their values.
   */
  private void readStatRecord(RecordStore store, int recordId)
  {
    try
    {
      byte[] data = store.getRecord(recordId);
      ByteArrayInputStream baStream = new ByteArrayInputStream(data);
      DataInputStream dataStream = new DataInputStream(baStream);

      for (int i = 0; i < gameData.counterTable.length; ++i)
      {
        int value = dataStream.readInt();

        gameData.counterTable[i] = value;
      }

      dataStream.close();
      baStream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // Each non-null table is stored in its own record, starting at firstRecordId
  private void readZoneFlagRecords(RecordStore store, int firstRecordId)
  {
    // offset counts only the tables that exist, so their records are consecutive. If map entries 0
    // and 2 have tables and entry 1 has none, records 11 and 12 are read. Bytes are copied into
    // the array that getTable returns, in place.
    int offset = 0;

    try
    {
      for (int i = 0; i < gameData.mapIdTable.length; ++i)
      {
        byte[] table;

        if ((table = gameData.getTable(gameData.mapIdTable[i])) != null)
        {
          byte[] record = store.getRecord(firstRecordId + offset);

          for (int k = 0; k < table.length; ++k)
          {
            table[k] = record[k];
          }

          ++offset;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void showMessage(Image image, String[] messages)
  {
    clearKeyState(this);

    if (image != null)
    {
      graphics.drawImage(image, offsetX, offsetY, 0);
    }
    else
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    graphics.setColor(16777215);

    for (int i = 0; i < messages.length; ++i)
    {
      graphics.drawString(messages[i], offsetX, offsetY + 30 + lineHeight * i, 0);
    }

    refresh();

    waitForKey(this, -5);
    clearKeyState(this);
  }

  private byte[] buildSaveData()
  {
    // A null hero image is replaced with an empty string, which is also stored back into gameData,
    // before encoding.
    if (gameData.heroImage == null)
    {
      gameData.heroImage = "";
    }

    byte[] bytes;
    return bytes = new SaveEncoder(gameData.heroImage, gameData.mapId, gameData.heroX, gameData.heroY,
                                   gameData.heroFacing, gameData.heroSpeed, gameData.heroThinkTimer, "").encode();
  }

  /**
   * Blacks out the strip from screenHeight down to the canvas bottom. When the canvas is not
   * taller than screenHeight, the height is zero or negative and fillRect draws nothing.
   */
  public static void clearBottomArea(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, screenHeight, canvasWidth, canvasHeight - screenHeight);
  }

  /**
   * Only an IOException is caught: a message with the path is printed and null is returned.
   */
  public static Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch (IOException e)
    {
      System.out.println(new StringBuffer().append("載入圖片").append(path).append("錯誤").toString());
      return null;
    }
  }

  /**
   * Frame size is the image size divided by columns and rows, so the 19-column logo strip gives
   * frames width / 19 wide.
   */
  private static Sprite loadSprite(String path, int columns, int rows)
  {
    Image image = loadImage(path);
    return new Sprite(image, image.getWidth() / columns, image.getHeight() / rows);
  }

  public static void drawFramedRect(int x, int y, int width, int height, Graphics graphics)
  {
    graphics.setColor(100, 90, 86);
    graphics.fillRect(x, y, width, height);
  }

  /**
   * Zeroes pendingKey, which keyPressed sets, so a press made before a loop starts is dropped.
   */
  public static void clearKeyState(GameCanvas canvas)
  {
    canvas.pendingKey = 0;
  }

  /**
   * Blocks, polling every 100 ms, until pollKey returns the given key; any other value is ignored.
   */
  public static void waitForKey(GameCanvas canvas, int key)
  {
    clearKeyState(canvas);

    while (canvas.pollKey() != key)
    {
      sleepMillis(100);
    }
  }

  public static void sleepMillis(int millis)
  {
    try
    {
      Thread.sleep((long)millis);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void fillScreen(Graphics g, int i)
  {
    g.setColor(i);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws a dark brown rectangle, then a lighter one inset by 2 pixels on each side, leaving a
   * 2-pixel border. The inner fill needs k and l greater than 4.
   */
  public static void fillBrownRect(int i, int j, int k, int l, Graphics graphics)
  {
    graphics.setColor(112, 75, 59);
    graphics.fillRect(i, j, k, l);
    graphics.setColor(185, 162, 146);
    graphics.fillRect(i + 2, j + 2, k - 4, l - 4);
  }

  /**
   * If the settings resource is missing, the method returns and the defaults stay. Fields are read
   * in a fixed order: two ints, a byte, soundOn, paused, one boolean, useLargeFont and two UTF
   * strings; the unnamed ones are read and discarded. On a read error, any values already read are
   * kept.
   */
  private void readScreenSettings()
  {
    InputStream resourceStream;

    if ((resourceStream = ((Object)this).getClass().getResourceAsStream("/text/set")) == null)
    {
      return;
    }

    DataInputStream stream = new DataInputStream(resourceStream);

    try
    {
      stream.readInt();
      stream.readInt();
      stream.readByte();
      GameData.soundOn = stream.readBoolean();
      GameData.paused = stream.readBoolean();
      stream.readBoolean();
      useLargeFont = stream.readBoolean();
      GameData.saveName = stream.readUTF();
      GameData.loadName = stream.readUTF();
      resourceStream.close();
      stream.close();
    }
    catch (IOException e)
    {
      System.err.println("read screen size error!!");
      e.printStackTrace();
    }
  }

  /**
   * lastKey is cleared before the key is taken from GameCanvas.
   */
  public final int pollKey()
  {
    lastKey = 0;
    return super.pollKey();
  }

  /**
   * Only clears the flag. Music resumes in keyPressed when the pause message is dismissed with key
   * -7.
   */
  public final void resumeGame()
  {
    if (paused)
    {
      paused = false;
    }
  }

  /**
   * Clears all key fields, stops the music and sets paused. Unless Menu.noSound is set, it also
   * raises showMessage with a message list fetched once from Labels; while that flag is up, the
   * splash stalls and keyPressed ignores every key except -7.
   */
  public final void pauseGame()
  {
    if (!paused)
    {
      lastKey = 0;
      pendingKey = 0;
      currentKey = 0;
      stopMusic();
      paused = true;

      if (!Menu.noSound)
      {
        showMessage = true;

        if (messages == null)
        {
          messages = Labels.getTextListB();
        }

        refresh();
      }
    }
  }

  public final void showNotify()
  {
    resumeGame();
  }

  public final void hideNotify()
  {
    pauseGame();
  }

  public final void keyPressed(int keyCode)
  {
    // Map the number keys and '#'/'*' to the directional and soft keys
    switch (keyCode)
    {
      // The mapping is: '#' to -6, '*' to -7, '2' to -1, '4' to -3, '5' to -5, '6' to -4 and '8'
      // to -2. Other codes pass through unchanged.
      case 35:
        keyCode = -6;
        break;
      case 42:
        keyCode = -7;
        break;

      case 50:
        keyCode = -1;
        break;
      case 52:
        keyCode = -3;
        break;
      case 53:
        keyCode = -5;
        break;
      case 54:
        keyCode = -4;
        break;
      case 56:
        keyCode = -2;
        break;
      default:
        break;
    }

    // While the pause message is up, only key -7 acts: it hides the message and restarts
    // currentMusic from the start.
    if (showMessage)
    {
      if (keyCode == -7)
      {
        showMessage = false;
        resumeMusic();
        refresh();
      }
    }
    else
    {
      // Normal presses are stored in all three key fields, along with the time of the press.
      lastKey = keyCode;
      pendingKey = keyCode;
      currentKey = keyCode;
      keyPressTime = System.currentTimeMillis();
    }
  }

  /**
   * Draws a 200x220 panel with an outline. frameImage is cut into four equal-width pieces, drawn
   * in turn at the top-left, top-right, bottom-left and bottom-right corners.
   */
  public static void drawPanel(int i, int j, Graphics g)
  {
    g.setColor(185, 162, 146);
    g.fillRect(i, j, 200, 220);
    g.setColor(123, 103, 81);
    g.drawRect(i, j, 200, 220);

    int k = frameImage.getWidth() >> 2;

    drawClippedImage(g, frameImage, 0, 0, k, frameImage.getHeight(), i, j);
    drawClippedImage(g, frameImage, k, 0, k, frameImage.getHeight(), i + 200 - k, j);
    drawClippedImage(g, frameImage, k * 2, 0, k, frameImage.getHeight(), i, j + 220 - frameImage.getHeight());
    drawClippedImage(g, frameImage, k * 3, 0, k, frameImage.getHeight(), i + 200 - k, j + 220 - frameImage.getHeight());
  }

  /**
   * Only currentKey is cleared, so pendingKey still holds a press after the key is released.
   */
  public final void keyReleased(int keyCode)
  {
    currentKey = 0;
  }

  /**
   * Records the path first, so a later resume can find it even if music is disabled now. Any open
   * player is closed before a new MIDI player is created, prefetched, given the loop count and
   * volume, and started. A missing resource just returns.
   */
  public static void playMusic(String path)
  {
    currentMusic = path;

    if (!musicEnabled)
    {
      return;
    }

    stopMusic();

    try
    {
      byte[] anchor;
      InputStream stream;

      // The empty byte array only supplies a Class object from which the resource is looked up.
      if ((stream = (anchor = new byte[0]).getClass().getResourceAsStream(path)) == null)
      {
        return;
      }

      musicPlayer = Manager.createPlayer(stream, "audio/midi");
      musicPlayer.prefetch();
      musicPlayer.setLoopCount(loopCount);
      volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
      volumeControl.setLevel(volume);
      musicPlayer.start();
    }
    catch (Exception e)
    {
      // A player created before the failure is closed.
      stopMusic();
      System.out.println(new StringBuffer().append("load music fail:").append(path).toString());
    }
  }

  /**
   * Builds a new player through playMusic, so the tune starts again from the beginning.
   */
  public static void resumeMusic()
  {
    if (currentMusic != null)
    {
      playMusic(currentMusic);
    }
  }

  /**
   * Clamps the volume after adding the change: 95 + 10 gives 100, and 5 - 10 gives 0. With a
   * player open, a positive level is applied and 0 stops the player while currentMusic is kept.
   * With no player and a positive level, music is re-enabled and currentMusic plays again.
   */
  public static void adjustVolume(int i)
  {
    volume += i;
    volume = Math.min(100, volume);
    volume = Math.max(0, volume);

    if (musicPlayer != null)
    {
      if (volume > 0)
      {
        volumeControl.setLevel(volume);
      }
      else if (volume == 0)
      {
        stopMusic();
      }
    }
    else if (volume > 0)
    {
      musicEnabled = true;
      playMusic(currentMusic);
    }
  }

  /**
   * Both fields are set to null even when no player was open.
   */
  public static void stopMusic()
  {
    try
    {
      if (musicPlayer != null)
      {
        musicPlayer.close();
      }

      musicPlayer = null;
      volumeControl = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
