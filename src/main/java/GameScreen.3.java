import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Nearly all game state lives in static fields, so it is shared by every instance and survives
 * state changes. enterState and exitState set up and tear down each numbered state.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener {
   public static int screenWidth;
   public static int screenHeight;
   public static long frameTime;
   public static boolean running;
   public static boolean paused;
   public static int state;
   public static int previousState;
   public static int nextState;
   public static int frameCount;
   public static int currentMap;
   public static int pickedIdiom;
   public static int elapsedTime;
   public static boolean keyLocked;
   public static int loadedMap;
   public static int[][] mapData;
   public static Image bufferImage;
   public static DataInputStream dataInput = null;
   public TrackCursor[] sprites;
   public TrackCursor[] npcSprites;
   public static int tickCount;
   public static int lastKey;
   public static int menuTextOffset = 11;
   public static int musicDelay = 0;
   public static boolean musicEnabled;
   public static int subMode;
   public static boolean resumed;
   public static int savedX;
   public static int savedY;
   public static int savedFrame;
   public static int[] tempValues;
   public static boolean inGame;
   public static int levelStartTick;
   public static int lastTick;
   public static final int menuBaseY = 22 + TextMetrics.charWidth / 2;
   public static boolean smallGameMenu;
   public static int introX;
   public static int introY;
   public static int introWidth;
   public static int introFrame;
   public static int menuSelection;
   public static int menuLeft;
   public static int menuRight;
   public static int menuTop;
   public static boolean menuReady;
   public static boolean compactMenu;
   public static int lastMenuItem;
   public static int menuAnchorY;
   public static int menuBottom;
   public static int[] tempBuffer;
   public static String[] mainMenuItems = new String[]{"\u9000\u51fa", "\u6a21\u5f0f", "\u5173\u4e8e", "\u5e2e\u52a9", "\u97f3\u4e50", "\u7ee7\u7eed", "\u5f00\u59cb"};
   public static String[] pauseMenuItems = new String[]{"\u8fd4\u56de\u83dc\u5355", "\u97f3\u4e50\u8bbe\u7f6e", "\u4fdd\u5b58\u6e38\u620f", "\u4efb\u52a1\u4fe1\u606f", "\u8fd4\u56de\u6e38\u620f"};
   public static boolean stateInitialized;
   public static int idiomTimer;
   public static boolean idiomAnswered;
   public static int idiomCounter;
   public static int idiomTextY;
   public static int idiomBlankIndex;
   public static int idiomSelection;
   public static int currentIdiom;
   public static int[] usedIdioms;
   public static String[][] idiomChars;
   public static String[] matchingIdioms;
   public static int matchCount;
   public static int idiomStep;
   public static int idiomChoiceCount;
   public static int idiomAnimFrame;
   public static int idiomsSolved;
   public static int idiomsMissed;
   public static int idiomResult;
   public static int idiomDifficulty;
   public static int[][] board;
   public static int boardX;
   public static int boardY;
   public static int currentPlayer;
   public static int[] pieceCounts;
   public static int[] cursorPositions;
   public static int passCount;
   public static int cursorCol;
   public static int cursorRow;
   public static int moveCount;
   public static int aiDelay;
   public static int playerOneEnergy;
   public static int playerTwoEnergy;
   public static boolean boardGameOver;
   public static int runLevel;
   public static int runSpeed;
   public static int speedCounter;
   public static int targetCount;
   public static int distance;
   public static int runScore;
   public static int obstacleY;
   public static boolean objectActive;
   public static int obstacleSpeed;
   public static boolean hitActive;
   public static int playerX;
   public static int playerY;
   public static int playerLane;
   public static int hitLane;
   public static int hitTimer;
   public static boolean jumping;
   public static int jumpHeight;
   public static int comboCount;
   public static int targetLane;
   public static int previousLane;
   public static int missCount;
   public static int hitCount;
   public static int pauseCursor;
   public static int pauseBlinkRate;
   public static int pauseTimeout;
   public static int pauseAnimStep;
   public static int pauseIconX;
   public static int[][] taskRecords;
   /**
    * One x, y pair per pause menu item, matching the five entries of pauseMenuItems.
    */
   public static int[][] pauseIconPositions = {{6, 119}, {7, 131}, {11, 142}, {21, 150}, {30, 158}};
   public static boolean clipViewport;

   public final void enterState(int newState) {
      switch(newState) {
      case 0:
         return;
      case 1:
         introX = 0;
         introY = 0;
         introWidth = screenWidth;
         introFrame = 0;
         return;
      case 2:
         menuReady = false;
         System.out.println("SmallGameMenu1 = " + smallGameMenu);
         if(smallGameMenu) {
            compactMenu = true;
            menuSelection = 5;
            menuLeft = 7;
            menuRight = 154;
            menuTop = screenHeight - 73;
         } else {
            compactMenu = false;
            menuSelection = 1;
            // For a 176-pixel screen this gives menuLeft 39 + 32 = 71 and menuRight 39 + 50 = 89.
            menuLeft = (screenWidth - 98) / 2 + 32;
            menuRight = (screenWidth - 98) / 2 + 15 + 32 + 3;
            menuTop = screenHeight - 73;
         }

         lastMenuItem = mainMenuItems.length - 1;
         menuAnchorY = menuBaseY + 120;
         menuBottom = menuTop + 45;
         initMenu();
         return;
      case 3:
         return;
      case 4:
         // When resumed, nothing is reset.
         if(!resumed) {
            inGame = true;
            triggerEvent(254);
            levelStartTick = tickCount;
            lastTick = tickCount;
            return;
         }
         break;
      case 5:
         return;
      case 6:
         initMenu();
         return;
      case 7:
         {
            this.setFinished(true);

            // The grid is cleared before the centre pieces are placed, so indices 3 and 4 must
            // exist in both dimensions.
            for(int row = 0; row < board.length; ++row) {
               for(int col = 0; col < board[row].length; ++col) {
                  board[row][col] = 0;
               }
            }

            // four starting pieces in the centre of the board
            board[4][4] = 1;
            board[3][3] = 1;
            board[4][3] = 2;
            board[3][4] = 2;
            boardX = 70;
            boardY = 91;

            for(int player = 0; player < 2; ++player) {
               cursorPositions[player] = 4;
               pieceCounts[player] = 2;
            }

            boardGameOver = false;
            cursorCol = 0;
            cursorRow = 0;
            currentPlayer = 1;
            moveCount = 0;
            playerOneEnergy = 100;
            playerTwoEnergy = 100;
            passCount = 0;
            aiDelay = 0;
            // 3 - currentPlayer switches between players 1 and 2; with player 1 set above, the
            // turn starts for player 2.
            startTurn(3 - currentPlayer);
            return;
         }
      case 8:
         {
            idiomChoiceCount = idiomDifficulty;
            idiomTimer = 0;
            idiomCounter = 0;
            idiomBlankIndex = 0;
            idiomSelection = 0;
            idiomAnswered = false;
            idiomAnimFrame = 0;
            idiomResult = 0;
            // Centres text in a 23-pixel row starting at y 124; a 15-pixel font gives 124 + 4 =
            // 128.
            idiomTextY = 124 + (23 - TextMetrics.fontHeight) / 2;
            idiomStep = 1;
            matchCount = 0;
            // usedIdioms is indexed by the rounds played so far (solved plus missed), so its
            // length bounds the rounds in a session.
            usedIdioms[idiomsSolved + idiomsMissed] = currentIdiom = randomInRange(0, TextMetrics.idioms.length - 1);

            // pick again until the idiom has not been used before
            for(int k = idiomsSolved + idiomsMissed - 1; k >= 0; --k) {
               if(usedIdioms[k] == currentIdiom) {
                  usedIdioms[idiomsSolved + idiomsMissed] = currentIdiom = randomInRange(0, TextMetrics.idioms.length - 1);
                  k = idiomsSolved + idiomsMissed;
               }
            }

            for(int k = 0; k < 4; ++k) {
               // currentIdiom / 4 picks the key character shared by a group of four idioms; for
               // example, idioms 8 to 11 all use singleCharWords[2]. The position holding that
               // character is blanked, and if it occurs twice, idiomBlankIndex keeps the later
               // position.
               if(!TextMetrics.idioms[currentIdiom].substring(k, k + 1).equals(TextMetrics.singleCharWords[currentIdiom / 4])) {
                  idiomChars[0][k] = TextMetrics.idioms[currentIdiom].substring(k, k + 1);
               } else {
                  idiomChars[0][k] = "";
                  idiomBlankIndex = k;
               }
            }

            for(int k = 0; k < matchingIdioms.length; ++k) {
               matchingIdioms[k] = null;
            }

            // Every other idiom containing the key character is collected once per occurrence, so
            // an idiom with it twice is added twice. matchingIdioms must hold all matches, and
            // matchCount must end at least 1 for the answer pick below.
            for(int k = 0; k < TextMetrics.idioms.length; ++k) {
               for(int pos = 0; pos < 4; ++pos) {
                  if(TextMetrics.idioms[k].substring(pos, pos + 1).equals(TextMetrics.singleCharWords[currentIdiom / 4]) && k != currentIdiom) {
                     matchingIdioms[matchCount] = TextMetrics.idioms[k];
                     ++matchCount;
                  }
               }
            }

            // The answer slot lies between 1 and idiomChoiceCount, the difficulty, while rows 1 to
            // 4 are always filled.
            int answerSlot = randomInRange(1, idiomChoiceCount);

            // Row 0 of idiomChars is the puzzle and rows 1 to 4 are the choices. Decoys come from
            // any group but the current idiom's. In the answer slot the decoy pick is replaced by
            // an index into matchingIdioms.
            for(int choice = 1; choice < 5; ++choice) {
               do {
                  pickedIdiom = randomInRange(0, TextMetrics.idioms.length - 1);
               } while(pickedIdiom / 4 == currentIdiom / 4);

               if(choice == answerSlot) {
                  pickedIdiom = randomInRange(0, matchCount - 1);
               }

               for(int pos = 0; pos < 4; ++pos) {
                  if(choice == answerSlot) {
                     idiomChars[choice][pos] = matchingIdioms[pickedIdiom].substring(pos, pos + 1);
                  } else {
                     idiomChars[choice][pos] = TextMetrics.idioms[pickedIdiom].substring(pos, pos + 1);
                  }
               }
            }
            break;
         }
      case 9:
         return;
      case 10:
         return;
      case 11:
         {
            this.setFinished(false);
            int lane = randomInRange(0, 2);
            previousLane = lane;
            targetLane = lane;
            playerLane = lane;
            // Lanes are 60 pixels apart: lanes 0, 1 and 2 put the player at x 19, 79 and 139.
            playerX = 19 + playerLane * 60;
            playerY = 103;
            hitActive = false;
            hitLane = -1;
            hitTimer = 0;
            jumping = false;
            jumpHeight = 80;
            distance = 0;
            runScore = 0;
            objectActive = false;
            obstacleSpeed = 20;
            obstacleY = -150;
            comboCount = 0;
            missCount = 0;
            hitCount = 0;
            runSpeed = 2;
            speedCounter = 0;
            targetCount = 10;

            // Values outside 0 to 5 keep the defaults above, speed 2 and 10 targets.
            switch(runLevel) {
            case 0:
               runSpeed = 2;
               targetCount = 15;
               break;
            case 1:
               runSpeed = 2;
               targetCount = 25;
               break;
            case 2:
               runSpeed = 1;
               targetCount = 40;
               break;
            case 3:
               runSpeed = 1;
               targetCount = 30;
               break;
            case 4:
               runSpeed = 1;
               targetCount = 50;
               break;
            case 5:
               runSpeed = 1;
               targetCount = randomInRange(40, 60);
               break;
            default:
               break;
            }
            return;
         }
      case 12:
         return;
      case 13:
         return;
      case 14:
         menuLeft = 17;
         menuRight = 144;
         // With menuLeft 17 this gives 4 - (6 / 16) = 4. buildBackground case 14 sets the same
         // values, and the two must stay in step.
         menuSelection = 4 - (menuLeft - 11) / 16;
         menuTop = 13;
         pauseCursor = 0;
         pauseAnimStep = 8;
         pauseTimeout = 700;
         pauseBlinkRate = 10;

         // Column 5 of every task record is zeroed each time the pause screen is entered, so each
         // record needs at least six entries.
         for(int k = 0; k < taskRecords.length; ++k) {
            taskRecords[k][5] = 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * changeState calls this before state is overwritten, so the switch on state sees the state
    * being left.
    */
   public final void exitState(int oldState) {
      switch(state) {
      case 1:
         this.releaseImage(1);
         this.releaseImage(2);
         break;
      case 2:
         tempBuffer = null;
         break;
      case 4:
         // Sprite 0's position and frame are kept when leaving state 4.
         savedX = sprites[0].x;
         savedY = sprites[0].y;
         savedFrame = sprites[0].frame;
         break;
      case 6:
         tempBuffer = null;
         break;
      default:
         break;
      }

      stateInitialized = false;
      bufferImage = null;
      // Leaving state 1 releases only images 1 and 2. Every other state clears all 33 slots, so
      // Screen.images needs at least 33 entries.
      if(state != 1) {
         for(int k = 0; k < 33; ++k) {
            this.releaseImage(k);
         }
      }

      // Leaving state 1 does not set the music delay.
      if(musicEnabled && state != 1) {
         musicDelay = 4;
      }

      System.gc();
   }

   /**
    * The target's enterState is not called here; state 3 is the in-between state and nextState
    * holds the destination.
    */
   public final void changeState(int target) {
      this.exitState(state);
      state = 3;
      nextState = target;
   }

   /**
    * Does nothing if the slot is already filled. On an IOException the slot stays null and the
    * error is only printed.
    */
   public static final void loadImage(int index) {
      if(Screen.images[index] != null) {
         return;
      }
      try {
         Screen.images[index] = Image.createImage("/pic/" + index + ".png");
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * The slot ends up holding only the cropped region. A cached image matching the request in
    * either width or height counts as already cropped and is kept. One smaller than the request is
    * dropped and reloaded in full before cropping.
    */
   public final void cropImage(int index, int x, int y, int width, int height, int transform) {
      if(Screen.images[index] != null && (width == Screen.images[index].getWidth() || height == Screen.images[index].getHeight())) {
         return;
      }
      if(Screen.images[index] != null && (width > Screen.images[index].getWidth() || height > Screen.images[index].getHeight())) {
         Screen.images[index] = null;
      }

      loadImage(index);
      Screen.images[index] = Image.createImage(Screen.images[index], x, y, width, height, transform);
   }

   public final void releaseImage(int index) {
      Screen.images[index] = null;
   }

   public final void loadMapData(int map) {
      // Reading is skipped whenever loadedMap equals currentMap and data exists; the map argument
      // takes no part in this test.
      if(loadedMap == currentMap && mapData != null) {
         return;
      }
      int cols = 38;
      int rows = 46;
      // Map 0 is always 38 by 46 cells. Other maps are sized from the screen: 176 by 208 gives
      // (188 / 16) * 2 = 22 columns and (220 / 16) * 2 = 26 rows.
      if(map > 0) {
         cols = (screenWidth + 12) / 16 * 2;
         rows = (screenHeight + 12) / 16 * 2;
      }

      mapData = (int[][])null;
      mapData = new int[rows][cols];
      loadedMap = map;
      dataInput = new DataInputStream(this.getClass().getResourceAsStream("/date/map" + map + ".bin"));

      try {
         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
               // One byte per cell, 0 to 255. Past the end of the stream read() returns -1, which
               // is stored as is.
               mapData[row][col] = dataInput.read();
            }
         }

         dataInput.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      dataInput = null;
   }

   /**
    * Map 0 is only loaded into MapManager. Any other map is rendered once into bufferImage at 16
    * pixels per tile, then MapManager and image slot 0 are cleared, so later frames draw only from
    * the buffer.
    */
   public final void loadMap(int map) {
      currentMap = map;
      if(map == 0) {
         bufferImage = null;
         Screen.images[0] = null;
         MapManager.reset();
         MapManager.load(2, "/date/" + map + ".itm", dataInput, this.getClass());
         MapManager.load(0, "/date/" + map + ".mtp", dataInput, this.getClass());
         MapManager.load(1, "/date/" + map + ".map", dataInput, this.getClass());
         return;
      }
      MapManager.reset();
      MapManager.load(2, "/date/" + map + ".itm", dataInput, this.getClass());
      MapManager.load(0, "/date/" + map + ".mtp", dataInput, this.getClass());
      MapManager.load(1, "/date/" + map + ".map", dataInput, this.getClass());
      Screen.images[0] = null;
      // Slot 0 holds the tile image only while the map is drawn into the buffer.
      Screen.images[0] = (Image)MapManager.tileImages.elementAt(0);
      bufferImage = null;
      int width;
      int height;
      if(map == 0) {
         width = 304;
         height = 352;
      } else {
         width = MapManager.columns * 16;
         height = MapManager.rows * 16;
      }

      bufferImage = Image.createImage(width, height);
      MapManager.drawTiles(bufferImage.getGraphics(), width, height);
      this.drawSpriteSet(bufferImage.getGraphics(), currentMap, width, height);
      MapManager.drawSprites(bufferImage.getGraphics(), 0);
      this.drawTiles(bufferImage.getGraphics());
      MapManager.reset();
      Screen.images[0] = null;
   }

   public final void buildBackground(int screen) {
      // Slot 3 is dropped while the full-screen buffer is allocated. It is reloaded at the end
      // only if it was loaded before.
      boolean reloadImage = false;
      if(Screen.images[3] != null) {
         Screen.images[3] = null;
         reloadImage = true;
      }

      bufferImage = null;
      bufferImage = Image.createImage(screenWidth, screenHeight);
      Graphics graphics = bufferImage.getGraphics();
      setFontSize(graphics, 0);
      // Screen 11 paints its own full-screen fill instead of the shared background from image 15.
      if(screen != 11) {
         loadImage(15);
         this.drawBackground(graphics);
         this.releaseImage(15);
      }

      switch(screen) {
      case 2:
         this.cropImage(17, 0, 0, 50, 62, 0);
         this.drawMenuPanel(graphics, mainMenuItems, 22, menuTop + menuTextOffset + (20 - TextMetrics.fontHeight) / 2, 20, menuTop, 62, 0, true);
         this.releaseImage(17);
         break;
      case 7:
         fillColoredRect(graphics, 5, 27, 166, 166, 14194514);

         for(int k = 0; k < 2; ++k) {
            drawColoredOutline(graphics, 4 + k * 4, 26 + k * 3, 167 - k * 7, 167 - k * 7, 16628338);
         }

         drawColoredOutline(graphics, 9, 30, 158, 158, 8671772);
         fillColoredRect(graphics, 13, 34, 151, 151, 8671772);
         drawLine(graphics, 5, 193, 171, 193, 8671772);
         drawLine(graphics, 171, 26, 171, 193, 8671772);

         for(int k = 0; k < 2; ++k) {
            drawImageRegion(graphics, 17, 4 + (1 - k) * 110, -1 + k * 194, 58, 25, 50, 0, 0);
            drawImageRegion(graphics, 17, 10 + (1 - k) * 110, 5 + k * 194, 13, 13, 65, 61 - k * 13, 0);
            drawOutlinedText(graphics, playerLabels[4][1 - k], 62 + TextMetrics.charWidth / 3 + (1 - k) * (52 - TextMetrics.charWidth * 2 - TextMetrics.charWidth / 3 * 2), -1 + (25 - TextMetrics.fontHeight) / 2 + k * 194, 16760832, 0);
         }

         fillColoredRect(graphics, 17, 38, 143, 143, 12359243);

         // Nine lines 18 pixels apart, from 16 to 160 and from 37 to 181, form an 8 by 8 grid.
         for(int k = 0; k < 9; ++k) {
            drawLine(graphics, 16, 37 + k * 18, 160, 37 + k * 18, 6900757);
            drawLine(graphics, 16 + k * 18, 37, 16 + k * 18, 181, 6900757);
         }
         break;
      case 8:
         loadImage(16);
         loadImage(24);

         for(int k = 0; k < 2; ++k) {
            // Both halves use the same source region of image 16; the lower half is drawn with
            // rotation 180.
            drawImageRegion(graphics, 16, 0, k * (screenHeight / 2), screenWidth, screenHeight / 2, 0, 0, k * 180);
         }

         drawBarRow(graphics, 5, 15, 22, 111);
         drawImageRegion(graphics, 24, 27, 38, 119, 28, 0, 0, 0);
         this.releaseImage(16);
         this.releaseImage(24);
         break;
      case 11:
         loadImage(3);
         loadImage(11);
         loadImage(19);
         fillColoredRect(graphics, 0, 0, screenWidth, screenHeight, 7853464);
         drawImageRegion(graphics, 11, 0, 0, 88, 96, 28, 0, 0);
         drawImageRegion(graphics, 3, 90, 0, 86, 96, 25, 2, 0);
         fillColoredRect(graphics, 88, 0, 2, 96, 0);

         for(int column = 0; column < 5; ++column) {
            drawImageRegion(graphics, 19, 0 + column * 42, 96, 48, 32, 0, 0, 0);

            for(int row = 0; row < 5; ++row) {
               drawImageRegion(graphics, 19, 0 + column * 42, 128 + row * 22, 48, 22, 0, 10, 0);
            }
         }

         this.releaseImage(3);
         this.releaseImage(11);
         this.releaseImage(19);
         break;
      case 14:
         menuLeft = 17;
         menuRight = 144;
         menuSelection = 4 - (menuLeft - 11) / 16;
         menuTop = 13;
         drawImageRegion(graphics, 18, 2, 112, 64, 61, 0, 0, 0);

         for(int k = 0; k < 5; ++k) {
            drawImageRegion(graphics, 18, 66 + k * 25, 112, 25, 61, 39, 0, 0);
            drawImageRegion(graphics, 18, pauseIconPositions[k][0], pauseIconPositions[k][1], 9, 9, 64, k * 9, 0);
         }

         this.drawMenuPanel(graphics, pauseMenuItems, 43, 0 + menuTop + menuTextOffset, TextMetrics.fontHeight + 1, menuTop, 37, 0, false);
         this.drawMenuPanel(graphics, pauseMenuItems, 43, 0 + menuTop + menuTextOffset, TextMetrics.fontHeight + 1, menuTop + 22 + 15, 47, 15, false);
         fillColoredRect(graphics, 0 + (menuLeft - 2) + 20, 0 + menuTop + 17, 106, 39, 11836540);

         for(int k = 0; k < 6; ++k) {
            drawLine(graphics, 0 + (menuLeft - 2) + 10, 0 + menuTop + 16 + k * 8, 0 + (menuLeft - 2) + 136, 0 + menuTop + 16 + k * 8, 12169359);
         }

         for(int k = 0; k < 5; ++k) {
            drawImageRegion(graphics, 18, 0 + (menuLeft - 2) + 14, 0 + menuTop + 17 + k * 8, 5, 7, 78, k * 7, 0);
            drawImageRegion(graphics, 18, 0 + (menuLeft - 2) + 30, 0 + menuTop + 17 + k * 8, 5, 7, 73, k * 7, 0);
         }

         pauseIconX = 0 + (menuLeft - 2) + 30;
         break;
      default:
         break;
      }

      // Every screen except the main menu gets the menu label in the bottom-right corner.
      if(screen != 2) {
         drawOutlinedText(graphics, "\u83dc\u5355", screenWidth - (TextMetrics.charWidth * 2 + 2), screenHeight - (TextMetrics.fontHeight + (20 - TextMetrics.fontHeight) / 2), 3410956, 16763904);
      }

      if(reloadImage) {
         loadImage(3);
      }

   }

   /**
    * The sprite object is created once. Later calls keep the existing one, so a different spriteId
    * has no effect.
    */
   public final void setupSprite(int index, int x, int y, int group, int spriteId, int interval) {
      if(this.sprites[index] == null) {
         this.sprites[index] = new TrackCursor(spriteId, 0);
      }

      this.sprites[index].setGroup(group);
      this.sprites[index].x = x;
      this.sprites[index].y = y;
      this.sprites[index].updateInterval = interval;
   }

   /**
    * The six NPCs take x, y and group from columns 0, 1 and 4 of doorTable.
    */
   public final void setupNpcs() {
      for(int k = 0; k < 6; ++k) {
         if(this.npcSprites[k] == null) {
            this.npcSprites[k] = new TrackCursor(Screen.npcData[k], 0);
         }

         this.npcSprites[k].x = doorTable[k][0];
         this.npcSprites[k].y = doorTable[k][1];
         this.npcSprites[k].setGroup(doorTable[k][4]);
         this.npcSprites[k].updateInterval = 2;
      }

   }

   /**
    * Rotation is given in degrees. Values other than 90 and 180, including 0, pass to
    * Screen.drawRegion unchanged.
    */
   public static final void drawImageRegion(Graphics graphics, int index, int x, int y, int width, int height, int srcX, int srcY, int rotation) {
      // degrees are mapped to the transform codes used by Screen.drawRegion
      if(rotation == 90) {
         rotation = 1;
      } else if(rotation == 180) {
         rotation = 8;
      }

      // A missing image is loaded on demand before drawing.
      if(Screen.images[index] == null) {
         loadImage(index);
         new StringBuffer().append(index).append("\u53f7\u56fe\u7247\u672a\u88c5\u8f7d");
      }

      Screen.drawRegion(graphics, x, y, 0, 0, srcX, srcY, width, height, rotation, index, false);
   }

   public static final void drawImageRegion(Graphics graphics, Image image, int x, int y, int width, int height, int srcX, int srcY, int rotation) {
      if(rotation == 90) {
         rotation = 1;
      } else if(rotation == 180) {
         rotation = 8;
      }

      Screen.drawRegion(graphics, x, y, 0, 0, srcX, srcY, width, height, rotation, image, false);
   }

   /**
    * Clips to the 157 by 122 viewport at (12, 54) only in state 4 with subMode 0 and clipViewport
    * set. Anchor 20 is TOP | LEFT.
    */
   public static final void drawBuffer(Graphics graphics, int x, int y) {
      if(clipViewport && subMode == 0 && state == 4) {
         graphics.setClip(12, 54, 157, 122);
      } else {
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      graphics.drawImage(bufferImage, x, y, 20);
   }

   public static final void drawText(Graphics graphics, String text, int x, int y, int color) {
      graphics.setColor(color);
      graphics.drawString(text, x, y + 0, 20);
   }

   /**
    * Drawing at the four one-pixel offsets makes the outline, then the text goes on top in its own
    * colour.
    */
   public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int color) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y + 0, 20);
      graphics.drawString(text, x + 1, y + 0, 20);
      graphics.drawString(text, x, y - 1 + 0, 20);
      graphics.drawString(text, x, y + 1 + 0, 20);
      graphics.setColor(color);
      graphics.drawString(text, x, y + 0, 20);
   }

   /**
    * Draws one character per line, spacing pixels apart, after resetting the font size.
    */
   public static final void drawVerticalText(Graphics graphics, String text, int x, int y, int spacing, int color) {
      setFontSize(graphics, 0);

      for(int k = 0; k < text.length(); ++k) {
         drawText(graphics, text.substring(k, k + 1), x, y + k * spacing, color);
      }

   }
}
