/**
 * Drives every non-battle screen of the game from one object whose `state` field decides what
 * `paint`, `update` and `onKey` do: menus, the tech-level browser, the victory picture, a
 * scrolling text panel, confirm and timed splash dialogs, the best-times table, and the one-frame
 * messages shown before a language switch or shutdown. Menu items carry integer command values
 * that `handleCommand` turns into menu changes, dialogs, campaign or quick-play battle setup, or a
 * hand-off to the battle screen through the navigator. `setMenu` returns `state` to 0 on every
 * call and sets the soft-key labels for the menu being entered, adding the main and options menu
 * items as it does. Images are registered in `preloadImages` and fetched in `loadImages`, which
 * then calls `buildMenus`; menu styling and the tech slot width both depend on those images and
 * the font, so that order must hold before anything is drawn.
 */
class GameMenuScreen extends GameObject {
   /**
    * When set, the main menu leaves out both the Continue and Campaign entries.
    */
   public static boolean campaignLocked = false;
   /**
    * Set outside the code shown here; a pending settings save is written and the flag cleared the
    * next time `techCap` runs or the defeat menu's quit command (22) is chosen.
    */
   public static boolean savePending = false;
   /**
    * Cleared each time the main menu is entered.
    */
   public static boolean lockedChoice = false;
   /**
    * Delay for the two timed confirm states, 7 and 8. `setConfirmType` starts it paused and
    * `update` resumes it, so the countdown begins with the first update after the dialog is set.
    */
   PausableTimer timer = new PausableTimer();
   /**
    * Mode read by `paint`, `update` and `onKey`: 0 menu, 1 tech browser, 2 victory, 3 text panel,
    * 4 confirm dialog, 5 best times, 6 language change, 7 exit message, 8 draws nothing. The
    * constructor leaves it at -1 until a menu or dialog is set.
    */
   public int state;
   /**
    * Menu painted and fed keys in state 0. It is changed only through `setMenu` and compared by
    * identity with the menu fields below to pick soft keys and Back targets.
    */
   public ListMenu currentMenu;
   public ListMenu mainMenu = new MenuEntry();
   public ListMenu difficultyMenu = new MenuEntry();
   public ListMenu civMenu = new MenuEntry();
   public ListMenu continueMenu = new MenuEntry();
   public ListMenu defeatMenu = new MenuEntry();
   public ListMenu optionsMenu = new MenuEntry();
   public ListMenu helpMenu = new MenuEntry();
   public ListMenu languageMenu = new MenuEntry();
   public GameImage bannerLarge;
   public GameImage bannerMedium;
   /**
    * Copied from `app.seed` when civilisation selection or quick play starts, then passed to
    * `setupBattle` for a quick-play battle.
    */
   int battleSeed;
   /**
    * Player civilisation index 0 to 3, taken from civ commands 8 to 11 or picked at random by
    * quick play.
    */
   int civNumber;
   /**
    * Difficulty index 0 to 2, derived from commands 3 to 5.
    */
   int selectedDifficulty;
   /**
    * Quick play sets `era` and `enemyCiv` to the same random value; `startCivSelect` sets both to
    * 0.
    */
   int era;
   int enemyCiv;
   /**
    * True while the tech browser edits the campaign purchase tables; false when it only shows a
    * battle side's current advances.
    */
   boolean campaignMode;
   /**
    * Side whose levels `techCap` reads: 0 for the player, 1 for the enemy (command 24).
    */
   int techSide;
   /**
    * Cursor level, 0 to 9, for each of the three tech lines. Left and right move only the entry at
    * `techType`, but every row is laid out around its own entry.
    */
   int[] techLevels;
   /**
    * Tech line, 0 to 2, that holds the cursor. Up and down cycle through the lines with
    * wrap-around.
    */
   int techType;
   /**
    * Pixel width of one tech slot, set in `loadImages` to the widest of the 30 tech labels plus 3.
    */
   int techSlotSize;
   GameImage arrowLarge;
   GameImage techIcon0;
   GameImage techIcon1;
   GameImage techIcon2;
   GameImage arrowDown;
   /**
    * Runs for 300 ms after each left or right move in the tech browser. While it runs, the cursor
    * row is drawn sliding and up, down and OK are ignored.
    */
   PausableTimer slideTimer = new PausableTimer();
   /**
    * Direction of the last slide, used to flip the sign of the slide offset.
    */
   boolean cursorMovedLeft;
   /**
    * Text shown in place of the tech description after a refused purchase: 0 none, 1 already
    * owned, 2 out of reach, 3 above the difficulty's limit. Any key other than Back in the browser
    * resets it to 0.
    */
   int lockReason;
   /**
    * True when the options menu was opened from the in-game continue menu, so Back returns there
    * instead of to the main menu.
    */
   boolean optionsFromGame;
   /**
    * Chooses between `setupBattle` (quick play) and `startCampaign` once a difficulty is picked.
    */
   boolean quickPlay;
   /**
    * Records whether the player passed through civilisation selection, so Back from the difficulty
    * menu returns to the civ menu or to the main menu.
    */
   boolean civChosen;
   /**
    * Loaded, with its `"castle"` item hidden, in `preloadImages`; drawn in state 2 with the
    * player's castle sprite placed into that item.
    */
   Layout victoryLayout = new Layout();
   Animation[] particles;
   int[] particleSpeeds;
   int[] particleOffsets;
   /**
    * Scrolling text panel for state 3, filled by `openHelp` and emptied by `returnToMain`.
    */
   HelpScreen infoPanel;
   /**
    * Menu restored when the text panel is closed.
    */
   ListMenu returnMenu;
   /**
    * Menu (main or continue) that opened the help menu; Back from help returns to it.
    */
   ListMenu helpReturnMenu;
   /**
    * Short pause after a campaign tech purchase; when it expires, `update` calls
    * `continueCampaign`.
    */
   PausableTimer buyTimer;
   /**
    * True during that pause; `onSelectionKey` ignores every key until `update` moves on.
    */
   boolean busy;
   /**
    * Dialog type for state 4; `setConfirmType` lists the values.
    */
   int confirmState;
   String confirmText;
   /**
    * Play time in seconds shown on the best-times screen, or -1 when the table was opened from the
    * options menu.
    */
   int currentScore;
   int scoreDifficulty;
   /**
    * Number of table rows that fit on screen. -1 makes the next `drawBestTimes` compute it and the
    * starting scroll position.
    */
   int visibleRows;
   /**
    * Table index of the entry matching the current score and difficulty, or -1. That row is
    * highlighted and scrolled into view.
    */
   int newScoreRank;
   /**
    * Preformatted time strings for the ten table entries, refreshed by `setScore`.
    */
   FeatureFlags[] scoreLines;
   /**
    * Index of the first visible table entry, kept between 0 and 10 minus `visibleRows`.
    */
   int scrollOffset;
   /**
    * Language 0 to 4 picked from the language menu; it also selects the store URL and label
    * property keys.
    */
   int languageIndex;
   /**
    * Set by `paint` once the change message has been drawn; `update` then applies the language.
    */
   boolean languageChanging;
   /**
    * `paint` sets `exiting` after drawing the exit message, and `update` calls `stopAll` once,
    * guarded by `exitLaunched`.
    */
   boolean exiting;
   boolean exitLaunched;
   NoOpRunnable noOp;
   DataBuffer loadBuffer;
   /**
    * Logo drawn behind the timed confirm states. When it is null, a plain black fill is used
    * instead.
    */
   GameImage backgroundImage;
   /**
    * Most recent key passed to `onKey`.
    */
   public int lastKey;
   public GameImage unitPopupImage;
   public GameImage foodPopupImage;
   public GameImage orePopupImage;
   public SelectionBar selectionBar = new SelectionBar();

   // The selected item's banner: an end piece on each side, the middle piece tiled between them.
   static class SelectionBar {
      /**
       * The middle piece is tiled between the two end widths. For example, with x 10, width 100
       * and an end 8 wide, the middle covers x 18 over 84 pixels, the left end sits at 10 and the
       * mirrored right end at 102.
       */
      public void drawFrame(GraphicsWrapper g, int x, int y, GameImage end, GameImage middle, int width) {
         middle.drawTiled(g, x + end.getWidth(), y, width - 2 * end.getWidth(), middle.getHeight());
         end.draw(g, x, y);
         end.drawFlippedH(g, x + width - end.getWidth(), y);
      }
   }

   /**
    * Allocates the fixed-size arrays (three tech levels, ten score lines) and helper objects.
    * Images and menus stay unset until `init`, `loadImages` and `buildMenus` run.
    */
   public GameMenuScreen() {
      this.backgroundImage = null;
      this.techLevels = new int[3];
      this.particles = new Animation[5];
      this.particleSpeeds = new int[5];
      this.particleOffsets = new int[5];
      this.infoPanel = new HelpScreen();
      this.buyTimer = new PausableTimer();
      this.scoreLines = new FeatureFlags[10];
      this.noOp = new NoOpRunnable();
      this.loadBuffer = new DataBuffer();
      this.lastKey = 0;
      this.currentMenu = null;

      for(int i = 0; i < 5; ++i) {
         this.particles[i] = new Animation();
      }

      for(int i = 0; i < 10; ++i) {
         this.scoreLines[i] = new FeatureFlags();
      }

      // With state -1, `paint` draws nothing and `onKey` ignores keys until a menu or dialog is
      // chosen.
      this.state = -1;
      this.techType = 0;
   }

   /**
    * Runs the base `init` first, then allocates the load buffer and loads the logo used by
    * `drawBackground`.
    */
   public void init() {
      super.init();
      this.loadBuffer.allocate(1024);
      this.backgroundImage = GameImage.load("c2plogo.png");
   }

   /**
    * Gives a menu the shared title and body fonts and uses `arrowDown` for both scroll markers. It
    * therefore has to run after `loadImages` has set `arrowDown`.
    */
   public void initMenuStyle(ListMenu menu) {
      menu.init(this.app.titleFont, this.app.font, this.arrowDown, this.arrowDown, 16711935, 16711935, 16711680);
   }

   /**
    * Padding unit used for the best-times row boxes.
    */
   public int getItemGap() {
      return 3;
   }

   /**
    * Height of one tech slot or best-times row; the row spacing in both screens is derived from
    * it.
    */
   public int getRowHeight() {
      return 11;
   }

   // Types 0-3 fill the box, types 4 and 5 only outline it; 16711935 means "no colour".
   public void drawTechBox(GraphicsWrapper g, int x, int y, int type, int width) {
      int border;
      int fill;
      switch(type) {
         case 0:
            border = 0;
            fill = 16773632;
            break;
         case 1:
            border = 0;
            fill = 11247616;
            break;
         case 2:
            border = 0;
            fill = 4605510;
            break;
         case 3:
            border = 0;
            fill = 0;
            break;
         case 4:
            border = 16777215;
            fill = 16711935;
            break;
         case 5:
            border = 8355711;
            fill = 16711935;
            break;
         default:
            // An unknown type is logged and nothing is drawn.
            GameScreen.logError("unknown techbox type");
            return;
      }

      // The fill is drawn before the border so an outline stays on top. This is how type 4 marks
      // the cursor over a slot that was already filled.
      if (fill != 16711935) {
         g.setColor(fill);
         g.fillRect(x, y, width, this.getRowHeight());
      }

      if (border != 16711935) {
         g.setColor(border);
         g.drawRect(x, y, width, this.getRowHeight());
      }

   }

   /**
    * Performs each state's deferred work. Nothing happens in state 2, or in state 1 while no
    * purchase is pending.
    */
   public void update() {
      if (this.state != 2) {
         if (this.state == 1 && this.busy) {
            // The purchase pause ends here: `continueCampaign` either reopens the tech screen
            // while techs remain to buy or starts the next battle.
            if (this.buyTimer.isExpired()) {
               this.continueCampaign();
            }

         } else if (this.state == 6) {
            // True only after `paint` has drawn the changing-language message, so the message is
            // on screen before the switch runs.
            if (this.languageChanging) {
               this.app.setLanguage(this.languageIndex);
               // During play the player returns to options. Before progress has started, the
               // current menu is cleared and `applyLanguage` takes over.
               if (this.app.progress.started) {
                  this.setMenu(this.optionsMenu);
               } else {
                  this.setMenu(null);
                  this.app.applyLanguage();
               }

            }
         } else if (this.state == 7) {
            // `exitLaunched` keeps `stopAll` to a single call even though updates continue;
            // `setMenu` then leaves state 7.
            if (this.exiting && !this.exitLaunched) {
               this.app.stopAll();
               this.exitLaunched = true;
               this.setMenu(this.mainMenu);
            }

         } else if (this.state == 4) {
            switch(this.confirmState) {
               case 7:
                  // The timer was started paused, so the countdown begins with the first update.
                  // Confirm 7 moves to the exit message after 2500 ms; confirm 8 calls `goHome`
                  // after 2000 ms.
                  if (this.timer.isPaused()) {
                     this.timer.resume();
                  }

                  if (this.timer.isExpired()) {
                     this.startExit();
                  }
                  break;
               case 8:
                  if (this.timer.isPaused()) {
                     this.timer.resume();
                  }

                  if (this.timer.isExpired()) {
                     this.app.goHome();
                  }
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Draws according to `state`. In state 0 the backdrop is the title scene for the main menu, the
    * paused battle while one is in play, the plain scene once progress has started, and a solid
    * fill otherwise; the current menu is drawn over it. The civilisation menu is the exception and
    * draws its own full screen.
    */
   public void paint(GraphicsWrapper g) {
      int width = this.app.getWidth();
      int height = this.app.getHeight();
      // A repaint is requested on every paint, so the screen keeps redrawing while it is shown.
      this.app.canvas.repaint();
      if (this.state == 1) {
         this.drawTechScreen(g);
      } else if (this.state == 2) {
         this.drawVictory(g);
      } else if (this.state == 3) {
         this.app.drawScene(g, false);
         this.infoPanel.paint(g);
      } else if (this.state == 4) {
         this.drawConfirm(g);
      } else if (this.state == 5) {
         this.drawBestTimes(g);
      } else if (this.state == 6) {
         String message;
         // The message is chosen by the new `languageIndex`, so it appears in the language being
         // switched to.
         switch(this.languageIndex) {
            case 0:
               message = "Changing Language...";
               break;
            case 1:
               message = "Changement de langue...";
               break;
            case 2:
               message = "Cambio di Lingua...";
               break;
            case 3:
               message = "Sprache wird geändert...";
               break;
            case 4:
               message = "Cambiando idioma...";
               break;
            default:
               message = "undef";
         }

         this.drawMessage(g, message);
         // The flag is set only after drawing, so the update that applies the language always
         // follows a painted message.
         this.languageChanging = true;
      } else if (this.state == 7) {
         this.drawMessage(g, this.app.tweaks.getString("STR_EXITING"));
         this.exiting = true;
      } else {
         // State 8 leaves the screen as it is.
         if (this.state == 8) {
            return;
         }

         if (this.state == 0) {
            if (this.currentMenu == this.civMenu) {
               this.drawCivSelect(g);
               return;
            }

            if (this.currentMenu == this.mainMenu) {
               this.app.drawScene(g, true);
            } else if (this.app.battle.inPlay) {
               this.app.battle.paint(g);
            } else if (this.app.progress.started) {
               this.app.drawScene(g, false);
            } else {
               g.setColor(3030086);
               g.fillRect(0, 0, width, height);
            }

            this.currentMenu.paint(g);
         }
      }

   }

   /**
    * Draws one line centred vertically and across the full width. The exit state uses plain black;
    * the other callers get the scene backdrop.
    */
   public void drawMessage(GraphicsWrapper g, String message) {
      if (this.state == 7) {
         g.setColor(0);
         g.fillRect(0, 0, this.app.getWidth(), this.app.getHeight());
      } else {
         this.drawBackdrop(g);
      }

      // For example, a height of 208 and a line height of 10 give y = 99.
      int y = (this.app.getHeight() - this.app.font.getLineHeight()) / 2;
      // Each text draw here sets an alignment and then restores 0, the value other drawing
      // expects.
      this.app.font.setAlignment(2);
      this.app.font.drawStringWidth(g, message, 0, y, this.app.getWidth());
      this.app.font.setAlignment(0);
   }

   /**
    * Draws the ten-entry best-times table between the title and the soft keys, scrolled to
    * `scrollOffset`, with an optional score message under it and scroll arrows at the bottom.
    */
   public void drawBestTimes(GraphicsWrapper g) {
      int width = this.app.getWidth();
      int height = this.app.getHeight();
      BitmapFont font = this.app.font;
      this.app.drawScene(g, false);
      String title = this.app.tweaks.getString("STR_BEST_TIMES");
      this.app.drawTitle(g, title);
      int count = 0;

      // Stored times are packed from the front and end at the first -1, so `count` is the number
      // of filled entries.
      for(int i = 0; i < 10 && this.app.bestTimes[i] != -1; ++i) {
         ++count;
      }

      FeatureFlags message = new FeatureFlags();
      // A score not in the table shows its time; a score that made the table shows the
      // new-high-score text and writes settings, which repeats on every paint while this screen is
      // up.
      if (this.currentScore != -1) {
         if (this.newScoreRank == -1) {
            message.append(this.app.tweaks.getString("STR_YOUR_SCORE"));
            message.append(":  ");
            message.appendText(this.formatTime(this.currentScore));
         } else {
            message.append(this.app.tweaks.getString("STR_NEW_HIGH_SCORE"));
            this.app.saveSettings();
         }
      }

      if (count == 0) {
         // An empty table replaces any score message with the no-high-scores text.
         message.setText(this.app.tweaks.getString("STR_NO_HS"));
      }

      int messageHeight = 0;
      int messageSpace = 0;
      // The message takes its wrapped height plus one blank line away from the list space.
      if (message.length() > 0) {
         messageHeight = font.getTextHeight(message.getText(), width);
         messageSpace = messageHeight + font.getLineHeight();
      }

      int titleHeight = this.app.textHeight(title);
      int listSpace = height - titleHeight - this.app.getSoftKeyHeight() - messageSpace;
      int rowHeight = this.getRowHeight();
      int rowGap = this.getRowHeight() / 5;
      // Computed once per `setScore`. For example, 130 pixels of list space with rows of 11 and
      // gaps of 2 fit 130 / 13 = 10 rows.
      if (this.visibleRows == -1) {
         this.visibleRows = listSpace / (rowHeight + rowGap);
         if (this.visibleRows > 10) {
            this.visibleRows = 10;
         }

         // Centres the new entry. With 6 rows and rank 8, the offset 8 - 3 = 5 is clamped to 10 -
         // 6 = 4, so entries 4 to 9 are shown and entry 8 is the fifth visible row.
         if (this.newScoreRank != -1) {
            int maxOffset = 10 - this.visibleRows;
            this.scrollOffset = this.newScoreRank - this.visibleRows / 2;
            if (this.scrollOffset > maxOffset) {
               this.scrollOffset = maxOffset;
            }

            if (this.scrollOffset < 0) {
               this.scrollOffset = 0;
            }
         }
      }

      // `n` rows have `n - 1` gaps. For example, 6 rows of 11 with gaps of 2 give 76 pixels, which
      // is centred in the list space.
      int listHeight = rowHeight * this.visibleRows + rowGap * (this.visibleRows - 1);
      int listTop = titleHeight + (listSpace - listHeight) / 2;
      // Columns are sized for the worst case: `"10."` for the rank, at least `"00:00"` or the
      // widest stored time, and the widest bracketed difficulty name.
      int rankWidth = font.getStringWidth("10.");
      int spacing = font.getSpaceWidth() * 3;
      int timeWidth = font.getStringWidth("00:00");

      for(int i = 0; i < count; ++i) {
         int lineWidth = font.getStringWidth(this.scoreLines[i].getText());
         if (lineWidth > timeWidth) {
            timeWidth = lineWidth;
         }
      }

      int difficultyWidth = 0;
      FeatureFlags difficultyText = new FeatureFlags();

      for(int i = 0; i < 3; ++i) {
         difficultyText.setText("(");
         difficultyText.append(this.app.difficultyName(i));
         difficultyText.append(")");
         int nameWidth = font.getStringWidth(difficultyText.getText());
         if (nameWidth > difficultyWidth) {
            difficultyWidth = nameWidth;
         }
      }

      int totalWidth = rankWidth + spacing + timeWidth + spacing + difficultyWidth;
      // `rankX` is the right end of the rank column (the centred row's left edge plus
      // `rankWidth`); the time column starts one spacing after it.
      int rankX = (width - totalWidth) / 2 + rankWidth;
      int timeX = rankX + spacing;
      int difficultyX = timeX + timeWidth + spacing;
      int textOffset = (rowHeight - font.getLineHeight()) / 2;
      FeatureFlags rankText = new FeatureFlags();
      int rowY = listTop;
      // The box is wider than the text by twice the item gap plus four spaces, and is centred.
      int boxWidth = totalWidth + this.getItemGap() * 2 + font.getSpaceWidth() * 4;
      int boxX = (width - boxWidth) / 2;

      for(int row = 0; row < this.visibleRows; ++row) {
         int entry = this.scrollOffset + row;
         int textY = rowY + textOffset;
         int boxType = 2;
         // The new entry gets fill type 0; every other row gets type 2.
         if (this.newScoreRank == entry) {
            boxType = 0;
         }

         this.drawTechBox(g, boxX, rowY, boxType, boxWidth);
         rankText.setText("");
         rankText.appendInt(entry + 1);
         rankText.append(".");
         font.setAlignment(1);
         font.drawString(g, rankText.getText(), rankX, textY);
         font.setAlignment(0);
         // Rows past the stored entries still show their rank number on an empty box.
         if (entry < count) {
            font.drawString(g, this.scoreLines[entry].getText(), timeX, textY);
            int difficulty = this.app.bestDifficulties[entry];
            difficultyText.setText("(");
            difficultyText.append(this.app.difficultyName(difficulty));
            difficultyText.append(")");
            font.drawString(g, difficultyText.getText(), difficultyX, textY);
         }

         rowY = rowY + rowHeight + rowGap;
      }

      int arrowY = height - this.arrowDown.getHeight() - 1;
      int upArrowX;
      int downArrowX;
      // When the list can scroll both ways, the two arrows sit side by side at the centre;
      // otherwise the single arrow shown is centred.
      if (this.scrollOffset > 0 && this.scrollOffset < 10 - this.visibleRows) {
         upArrowX = width / 2 - this.arrowDown.getWidth();
         downArrowX = width / 2;
      } else {
         upArrowX = (width - this.arrowDown.getWidth()) / 2;
         downArrowX = (width - this.arrowDown.getWidth()) / 2;
      }

      if (this.scrollOffset > 0) {
         // The up arrow is the down arrow flipped vertically.
         this.arrowDown.drawFlippedV(g, upArrowX, arrowY);
      }

      if (this.scrollOffset < 10 - this.visibleRows) {
         this.arrowDown.draw(g, downArrowX, arrowY);
      }

      if (message.length() > 0) {
         int listBottom = listTop + listHeight;
         // The message is centred in the gap between the list bottom and the soft-key bar.
         int messageY = listBottom + (height - this.app.getSoftKeyHeight() - listBottom - messageHeight) / 2;
         font.setAlignment(2);
         font.drawStringWidth(g, message.getText(), 0, messageY, width);
         font.setAlignment(0);
      }

   }

   /**
    * Splits a second count into hours, minutes and seconds; hours appear only when non-zero and
    * are not padded. For example, 3725 gives `"1:02:05"` and 95 gives `"01:35"`.
    */
   public FeatureFlags formatTime(int seconds) {
      int hours = seconds / 3600;
      seconds -= hours * 3600;
      int minutes = seconds / 60;
      seconds -= minutes * 60;
      int remainder = seconds;
      FeatureFlags text = new FeatureFlags();
      if (hours > 0) {
         text.appendInt(hours);
         text.append(":");
      }

      this.appendTwoDigits(text, minutes);
      text.append(":");
      this.appendTwoDigits(text, remainder);
      return text;
   }

   /**
    * Pads values below 10 with a leading zero: 7 becomes `"07"`, while 42 stays `"42"`.
    */
   private void appendTwoDigits(FeatureFlags text, int value) {
      if (value < 10) {
         text.append("0");
      }

      text.appendInt(value);
   }

   /**
    * Timed states 7 and 8 draw the logo background; every other dialog draws the scene backdrop.
    * The text is wrapped to the screen width and centred above the soft-key bar; for 7 and 8 it is
    * empty.
    */
   public void drawConfirm(GraphicsWrapper g) {
      int width = this.app.getWidth();
      int height = this.app.getHeight();
      BitmapFont font = this.app.font;
      if (this.confirmState != 7 && this.confirmState != 8) {
         this.drawBackdrop(g);
      } else {
         this.drawBackground(g);
      }

      int textHeight = font.getTextHeight(this.confirmText, width);
      int y = (height - this.app.getSoftKeyHeight() - textHeight) / 2;
      font.setAlignment(2);
      font.drawStringWidth(g, this.confirmText, 0, y, width);
      font.setAlignment(0);
   }

   /**
    * Centres the logo on black, or fills black only when no logo was loaded.
    */
   private void drawBackground(GraphicsWrapper g) {
      int width = this.app.getWidth();
      int height = this.app.getHeight();
      if (this.backgroundImage != null) {
         int x = (width - this.backgroundImage.getWidth()) / 2;
         int y = (height - this.backgroundImage.getHeight()) / 2;
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         this.backgroundImage.draw(g, x, y);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, width, height);
      }

   }

   /**
    * Uses the scene when the app layout has items; otherwise fills with the same colour `paint`
    * uses behind menus before play starts.
    */
   private void drawBackdrop(GraphicsWrapper g) {
      int width = this.app.getWidth();
      int height = this.app.getHeight();
      if (this.app.layout.getCount() == 0) {
         g.setColor(3030086);
         g.fillRect(0, 0, width, height);
      } else {
         this.app.drawScene(g, false);
      }

   }

   /**
    * Shows the selected civilisation as a single banner under the title, flanked by arrows, with
    * its description centred below. Civ values 8 to 11 map to 0 to 3 to build the key, so value 10
    * reads `"STR_CIVDESC_2"`.
    */
   public void drawCivSelect(GraphicsWrapper g) {
      this.app.drawScene(g, false);
      int width = this.app.getWidth();
      int height = this.app.getHeight();
      int margin = 4;
      int textWidth = width - 2 * margin;
      BitmapFont font = this.app.font;
      int civ = this.civMenu.getList().getSelectedValue() - 8;
      String title = this.app.tweaks.getString("STR_SELECT_CIV");
      this.app.drawTitle(g, title);
      int top = this.app.textHeight(title);
      int selected = this.civMenu.getList().getSelectedIndex();
      this.civMenu.paintItem(g, selected, top);
      // The arrows are placed at fixed x positions 10 (mirrored) and 104, two pixels below the
      // item's top.
      this.arrowLarge.draw(g, 104, top + 2);
      this.arrowLarge.drawFlippedH(g, 10, top + 2);
      int textTop = top + this.bannerLarge.getHeight();
      FeatureFlags key = new FeatureFlags();
      key.setText("STR_CIVDESC_");
      key.appendInt(civ);
      String description = this.app.tweaks.getString(key.getText());
      int textHeight = font.getTextHeight(description, textWidth);
      // The description is centred between the banner bottom and the soft-key bar.
      int textY = textTop + (height - textTop - this.app.getSoftKeyHeight() - textHeight) / 2;
      font.setAlignment(2);
      font.drawStringWidth(g, description, margin, textY, textWidth);
      font.setAlignment(0);
   }

   /**
    * Shows a heading with the cursor line's name and level counted from 1, the three tech rows,
    * and then either a lock message or the description of the selected level.
    */
   public void drawTechScreen(GraphicsWrapper g) {
      BitmapFont font = this.app.font;
      int width = this.app.getWidth();
      int height = this.app.getHeight();
      this.app.drawScene(g, false);
      int rowHeight = this.getRowHeight();
      // Rows are spaced by the row height plus a quarter of it; with a height of 11 the step is 11
      // + 2 = 13.
      int rowGap = rowHeight / 4;
      int y = font.getLineHeight() / 2;
      String typeName = null;
      switch(this.techType) {
         case 0:
            typeName = this.app.tweaks.getString("STR_TECHTYPE_0");
            break;
         case 1:
            typeName = this.app.tweaks.getString("STR_TECHTYPE_1");
            break;
         case 2:
            typeName = this.app.tweaks.getString("STR_TECHTYPE_2");
            break;
         default:
            break;
      }

      FeatureFlags heading = new FeatureFlags();
      heading.setText(typeName);
      heading.append(" ");
      heading.appendInt(this.techLevels[this.techType] + 1);
      font.setAlignment(2);
      font.drawStringWidth(g, heading.getText(), 0, y, width);
      font.setAlignment(0);
      y += font.getLineHeight();
      y += font.getLineHeight() / 2;
      this.drawTechRow(g, y, 0);
      y += rowHeight + rowGap;
      this.drawTechRow(g, y, 1);
      y += rowHeight + rowGap;
      this.drawTechRow(g, y, 2);
      // Only the row height is added after the third row, with no gap.
      y += rowHeight;
      int textSpace = height - this.app.getSoftKeyHeight() - y;
      String description;
      // A lock reason from a refused purchase takes priority over the level description.
      if (this.lockReason == 1) {
         description = this.app.tweaks.getString("STR_TECH_ALREADY_HAVE");
      } else if (this.lockReason == 2) {
         description = this.app.tweaks.getString("STR_TECH_INACCESSABLE");
      } else if (this.lockReason == 3) {
         description = this.app.tweaks.getString("STR_TECH_DIFFLEVEL");
      } else {
         description = this.app.techDescription(this.techType, this.techLevels[this.techType]);
      }

      int margin = 4;
      int textWidth = width - margin * 2;
      // The description is centred in the space left above the soft keys.
      int textY = y + (textSpace - font.getTextHeight(description, textWidth)) / 2;
      font.setAlignment(2);
      font.drawStringWidth(g, description, margin, textY, textWidth);
      font.setAlignment(0);
   }

   /**
    * Lays out the ten slots of one tech line from left to right, each followed by an arrow gap,
    * placed so the line's selected slot is centred. The cursor row is shifted while a slide is
    * running.
    */
   public void drawTechRow(GraphicsWrapper g, int y, int line) {
      BitmapFont font = this.app.font;
      int width = this.app.getWidth();
      // Each gap between slots is one and a half arrow widths; an arrow 8 wide gives a gap of 12.
      int arrowSpace = this.arrowLarge.getWidth() + this.arrowLarge.getWidth() / 2;
      int textY = y + (this.getRowHeight() - font.getLineHeight()) / 2;
      int arrowY = y + (this.getRowHeight() - this.arrowLarge.getHeight()) / 2;
      int centerX = (width - this.techSlotSize) / 2;
      int selectedLevel = this.techLevels[line];
      if (selectedLevel < 0) {
         selectedLevel = 0;
      }

      // For example, width 128, slot 30 and gap 12 give `centerX` 49. At level 3, `startX` is 49 -
      // 3 * 42 = -77, so slot 3 lands at 49.
      int startX = centerX - selectedLevel * (this.techSlotSize + arrowSpace);
      if (line == this.techType && !this.slideTimer.isExpired()) {
         int step = this.techSlotSize + arrowSpace;
         // The slide offset shrinks from one full slot step to zero as the slide timer runs out,
         // animating the row toward its new centred position. For example, with a step of 40 and
         // 150 of 300 ms remaining, the shift is 40 - 20 = 20.
         int shift = step - this.slideTimer.getRemaining() * step / this.slideTimer.getDuration();
         // Moving right raised the level and moved `startX` left by one step; a positive shift
         // puts the row back and shrinks to zero. Moving left is the mirror case.
         if (this.cursorMovedLeft) {
            shift = -shift;
         }

         startX += shift;
      }

      int cap;
      switch(line) {
         case 0:
            cap = this.techCap(0);
            break;
         case 1:
            cap = this.techCap(1);
            break;
         case 2:
            cap = this.techCap(2);
            break;
         default:
            return;
      }

      int x = startX;

      for(int level = 0; level < 10; ++level) {
         boolean visible = true;
         // Slots entirely past either edge are skipped, but `x` still advances so later slots keep
         // their places. A slot partly off the left edge is still drawn.
         if (x < -this.techSlotSize) {
            visible = false;
         }

         if (x > width) {
            visible = false;
         }

         if (visible) {
            boolean allowed = true;
            // Levels above the difficulty's advance slot count are drawn as type 3, whether owned
            // or not.
            if (level > this.app.battle.advanceSlots[this.app.battle.diffIndex]) {
               allowed = false;
            }

            int boxType;
            // Reached levels get fill type 0. In campaign mode the single level just past the cap,
            // the next one to buy, gets type 1; the rest get type 2.
            if (cap >= level) {
               boxType = 0;
            } else if (this.campaignMode && cap + 1 == level) {
               boxType = 1;
            } else {
               boxType = 2;
            }

            if (!allowed) {
               boxType = 3;
            }

            this.drawTechBox(g, x, y, boxType, this.techSlotSize);
            // The cursor outline appears only on the active row, at its selected level.
            if (this.techType == line && level == selectedLevel) {
               this.drawTechBox(g, x, y, 4, this.techSlotSize);
            }

            String label = this.app.techLabel(line, level);
            font.setAlignment(2);
            font.drawStringWidth(g, label, x, textY, this.techSlotSize);
            font.setAlignment(0);
         }

         int slotEnd = x + this.techSlotSize;
         // An arrow follows every slot except the last, including slots culled as off screen.
         if (level != 9) {
            int arrowX = slotEnd + (arrowSpace - this.arrowLarge.getWidth()) / 2;
            this.arrowLarge.draw(g, arrowX, arrowY);
         }

         x = slotEnd + arrowSpace;
      }

   }

   // Highest reached level of a tech line, from the campaign tables or from the shown civilisation.
   public int techCap(int line) {
      // A pending save is written here before the caps are read, and the flag is cleared so it
      // runs only once.
      if (savePending) {
         this.app.saveSettings();
         savePending = false;
      }

      // Campaign caps come from the app's three tables indexed by `techSide`; otherwise from the
      // chosen battle side's advances. An unknown line gives -1.
      if (this.campaignMode) {
         switch(line) {
            case 0:
               return this.app.techCapsA[this.techSide];
            case 1:
               return this.app.techCapsB[this.techSide];
            case 2:
               return this.app.techCapsC[this.techSide];
            default:
               break;
         }
      } else {
         switch(line) {
            case 0:
               return this.app.battle.sides[this.techSide].lowAdvance;
            case 1:
               return this.app.battle.sides[this.techSide].midAdvance;
            case 2:
               return this.app.battle.sides[this.techSide].highAdvance;
            default:
               break;
         }
      }

      return -1;
   }

   /**
    * Fills the screen with the battle palette colour and anchors the victory layout bottom-centre.
    * The player's castle sprite is drawn into the `"castle"` item, which `preloadImages` hid, and
    * the title is drawn last.
    */
   public void drawVictory(GraphicsWrapper g) {
      int width = this.app.getWidth();
      int height = this.app.getHeight();
      BattleScreen battle = this.app.battle;
      g.setColor(battle.palette.color);
      g.fillRect(0, 0, width, height);
      int x = (width - this.victoryLayout.getWidth()) / 2;
      int y = height - this.victoryLayout.getHeight();
      GameImage castle = battle.sides[0].castleSprite;
      this.victoryLayout.drawSpriteAt(g, castle, "castle", x, y);
      this.victoryLayout.draw(g, x, y);
      String title = this.app.tweaks.getString("STR_WIN_WAR");
      this.app.drawTitle(g, title);
   }

   /**
    * Sets the menu and brings this screen forward in the navigator.
    */
   public void enterMenu(ListMenu menu) {
      this.setMenu(menu);
      this.app.navigator.show(this);
   }

   /**
    * For the victory state, it also saves, unlocks Hard when the campaign difficulty was 1, and
    * offers only Quit.
    */
   public void exitToMenu(int newState) {
      this.state = newState;
      if (this.state == 2) {
         this.app.save();
         if (this.app.campaignDifficulty == 1) {
            this.app.hardUnlocked = true;
         }

         this.app.setSoftKeys(null, null, this.app.tweaks.getString("STR_QUIT"));
      }

      this.app.navigator.show(this);
   }

   /**
    * Opens the best-times view. A score of -1 means no run result, and Done then returns to
    * options. The highlighted rank is the first stored entry whose time and difficulty both match.
    */
   public void setScore(int score, int difficulty) {
      this.currentScore = score;
      this.scoreDifficulty = difficulty;
      this.state = 5;
      this.scrollOffset = 0;
      this.visibleRows = -1;

      for(int i = 0; i < 10; ++i) {
         if (this.app.bestTimes[i] != -1) {
            // Only filled entries are refreshed; `drawBestTimes` draws only the first `count`
            // lines, so stale text past the end is not shown.
            this.scoreLines[i].copyFrom(this.formatTime(this.app.bestTimes[i]));
         }
      }

      this.newScoreRank = -1;
      if (this.currentScore != -1) {
         for(int i = 0; i < 10 && this.app.bestTimes[i] != -1; ++i) {
            if (this.app.bestTimes[i] == this.currentScore && this.app.bestDifficulties[i] == this.scoreDifficulty) {
               this.newScoreRank = i;
               break;
            }
         }
      }

      this.app.setSoftKeys(null, null, this.app.tweaks.getString("STR_DONE"));
   }

   /**
    * Remembers where to return, loads the text file into the panel and shows only Back.
    */
   public void openHelp(String title, String file, ListMenu backMenu) {
      this.returnMenu = backMenu;
      this.infoPanel.loadFile(this.app.font, this.arrowDown, this.arrowDown, file, title, 16711935);
      this.app.setSoftKeys(null, null, this.app.tweaks.getString("STR_BACK"));
      this.state = 3;
   }

   /**
    * Soft keys are cleared so the message stands alone; `languageChanging` starts false so
    * `update` waits for a paint.
    */
   public void startLanguageChange() {
      this.state = 6;
      this.languageChanging = false;
      this.app.setSoftKeys(null, null, null);
   }

   /**
    * Same handshake as the language change: `paint` shows the exit message before `update` stops
    * the app.
    */
   public void startExit() {
      this.state = 7;
      this.exiting = false;
      this.exitLaunched = false;
      this.app.setSoftKeys(null, null, null);
   }

   /**
    * Sets the dialog and brings this screen forward in the navigator.
    */
   public void openConfirmDialog(int type) {
      this.setConfirmType(type);
      this.app.navigator.show(this);
   }

   /**
    * Dialog types: 0 sound prompt, 1 abandon campaign, 2 Hard-locked error with Back only, 3 and 4
    * state only (text and soft keys stay as they were, and `checkPendingQuit` quits from them), 5
    * exit prompt, 6 store prompt, 7 timed splash before exit, 8 timed splash before `goHome`. An
    * unknown type is logged while `state` stays at 4.
    */
   public void setConfirmType(int type) {
      this.confirmState = type;
      this.state = 4;
      switch(this.confirmState) {
         case 0:
            this.confirmText = this.app.tweaks.getString("STR_ENABLE_SOUND");
            this.app.setSoftKeys(this.app.tweaks.getString("STR_YES"), null, this.app.tweaks.getString("STR_NO"));
            break;
         case 1:
            this.confirmText = this.app.tweaks.getString("STR_ABANDON_CONFIRM");
            this.app.setSoftKeys(this.app.tweaks.getString("STR_YES"), null, this.app.tweaks.getString("STR_NO"));
            break;
         case 2:
            this.confirmText = this.app.tweaks.getString("STR_HARD_ERROR");
            this.app.setSoftKeys(null, null, this.app.tweaks.getString("STR_BACK"));
            break;
         case 3:
         case 4:
            break;
         case 5:
            this.confirmText = this.app.tweaks.getString("STR_EXIT_CONFIRM");
            this.app.setSoftKeys(this.app.tweaks.getString("STR_YES"), null, this.app.tweaks.getString("STR_NO"));
            break;
         case 6:
            this.confirmText = this.app.tweaks.getString("STR_BUYMORECONFIRM");
            this.app.setSoftKeys(this.app.tweaks.getString("STR_YES"), null, this.app.tweaks.getString("STR_NO"));
            break;
         case 7:
            this.confirmText = "";
            // Confirm 7 waits 5000 / 2 = 2500 ms.
            this.timer.start(5000 / 2);
            this.timer.pause();
            // Store and Exit soft keys are offered only when a store link exists and the buy setup
            // property contains `"exit"`; otherwise the splash just runs out.
            if (this.hasBuyLink() && this.hasExitOption()) {
               this.app.setSoftKeys(this.getStoreLabel(), null, this.app.tweaks.getString("STR_EXIT"));
               break;
            }

            this.app.setSoftKeys(null, null, null);
            break;
         case 8:
            this.confirmText = "";
            this.timer.start(2000);
            this.timer.pause();
            break;
         default:
            GameScreen.logError("unknown confirm state");
      }

   }

   /**
    * Opens the campaign purchase browser for the player and brings it forward.
    */
   public void showCampaignTechScreen() {
      this.techSide = 0;
      this.openTechScreen(true);
      this.app.navigator.show(this);
   }

   /**
    * Starts each line at its cap. In campaign mode one is added so the cursor lands on the next
    * level to buy, and every level is then clamped to 0..9: a cap of -1 becomes 0, and a cap of 9
    * becomes 10 and then 9.
    */
   public void openTechScreen(boolean campaign) {
      this.busy = false;
      this.state = 1;
      this.campaignMode = campaign;
      this.techLevels[0] = this.techCap(0);
      this.techLevels[1] = this.techCap(1);
      this.techLevels[2] = this.techCap(2);
      if (this.campaignMode) {
         for(int i = 0; i < 3; ++i) {
            this.techLevels[i]++;
         }
      }

      for(int i = 0; i < 3; ++i) {
         if (this.techLevels[i] < 0) {
            this.techLevels[i] = 0;
         }

         if (this.techLevels[i] > 9) {
            this.techLevels[i] = 9;
         }
      }

      this.lockReason = 0;
      if (this.campaignMode) {
         this.app.setSoftKeys(null, null, this.app.tweaks.getString("STR_QUIT"));
      } else {
         this.app.setSoftKeys(null, null, this.app.tweaks.getString("STR_BACK"));
      }

   }

   /**
    * Quits through `requestQuit`, then shows this screen in the navigator.
    */
   public void showQuit() {
      this.requestQuit();
      this.app.navigator.show(this);
   }

   public void requestQuit() {
      this.quit();
   }

   /**
    * Quits only when this screen is on top and showing confirm type 3 or 4.
    */
   public void checkPendingQuit() {
      if (this.app.navigator.current() == this && this.state == 4 && (this.confirmState == 3 || this.confirmState == 4)) {
         this.quit();
      }

   }

   public void quit() {
      this.app.quitApp();
   }

   /**
    * `getStoreLabel` falls back to built-in text, so in practice the URL property decides.
    */
   private boolean hasBuyLink() {
      return this.getStoreUrl() != null && this.getStoreLabel() != null;
   }

   /**
    * Looks for `"menu"` in the buy setup application property; the property is expected to be
    * present.
    */
   private boolean hasMenuOption() {
      String setup = FGApp.app.getAppProperty("C2M-BuySetup");
      return setup.indexOf("menu") != -1;
   }

   private boolean hasExitOption() {
      String setup = FGApp.app.getAppProperty("C2M-BuySetup");
      return setup.indexOf("exit") != -1;
   }

   /**
    * The property key depends on the language. An index outside 0 to 4 leaves the key empty.
    */
   private String getStoreUrl() {
      String key = "";
      switch(this.languageIndex) {
         case 0:
            key = "C2M-URL-en-GB";
            break;
         case 1:
            key = "C2M-URL-fr-FR";
            break;
         case 2:
            key = "C2M-URL-it-IT";
            break;
         case 3:
            key = "C2M-URL-de-DE";
            break;
         case 4:
            key = "C2M-URL-es-ES";
      }

      return FGApp.app.getAppProperty(key);
   }

   /**
    * The property label is unescaped and cut to 16 characters. Without the property, a built-in
    * label for the current language is used.
    */
   private String getStoreLabel() {
      String key = "C2M-Label-en-GB";
      switch(this.languageIndex) {
         case 0:
            key = "C2M-Label-en-GB";
            break;
         case 1:
            key = "C2M-Label-fr-FR";
            break;
         case 2:
            key = "C2M-Label-it-IT";
            break;
         case 3:
            key = "C2M-Label-de-DE";
            break;
         case 4:
            key = "C2M-Label-es-ES";
      }

      String label = FGApp.app.getAppProperty(key);
      if (label != null) {
         label = this.unescapeUnicode(label);
         if (label.length() > 16) {
            label = label.substring(0, 16);
         }

         return label;
      } else {
         switch(this.languageIndex) {
            case 0:
               label = "More Games";
               break;
            case 1:
               label = "Autres jeux";
               break;
            case 2:
               label = "Altri Giochi";
               break;
            case 3:
               label = "Mehr Spiele";
               break;
            case 4:
               label = "Más Juegos";
               break;
            default:
               label = "null";
         }

         return label;
      }
   }

   // Expands backslash-u hexadecimal escape sequences in a JAD property value.
   public String unescapeUnicode(String text) {
      int index = 0;
      do {
         index = text.indexOf("\\u", index);
         if (index != -1) {
            int start = index + 2;
            int end = start + 4;
            String hex = text.substring(start, end);
            short code = Short.parseShort(hex, 16);
            String character = String.valueOf((char)code);
            String before = text.substring(0, index);
            String after = text.substring(end);
            StringBuffer buffer = new StringBuffer();
            buffer.append(before);
            buffer.append(character);
            buffer.append(after);
            text = buffer.toString();
         }
      } while(index != -1);

      return text;
   }

   /**
    * Every call returns to state 0. Soft keys are set for the chosen menu; the main and options
    * menus also have their items added and are laid out here.
    */
   private void setMenu(ListMenu menu) {
      this.state = 0;
      this.currentMenu = menu;
      if (menu == null) {
         this.app.setSoftKeys(null, null, null);
      } else if (menu == this.languageMenu) {
         this.app.setSoftKeys("OK", null, null);
      } else if (menu == this.mainMenu) {
         lockedChoice = false;
         this.app.battle.inPlay = false;
         TweakTable tweaks = this.app.tweaks;
         this.initMenuStyle(this.mainMenu);
         // Continue (17) appears only when campaigns are not locked and `savedLevel` is not -100,
         // the same value that makes Campaign skip the abandon prompt.
         if (!campaignLocked && this.app.savedLevel != -100) {
            this.mainMenu.getList().addItem(tweaks.getString("STR_CONTINUE"), 17);
         }

         if (!campaignLocked) {
            this.mainMenu.getList().addItem(tweaks.getString("STR_CAMPAIGN"), 7);
         }

         this.mainMenu.getList().addItem(tweaks.getString("STR_QUICKPLAY"), 13);
         this.mainMenu.getList().addItem(tweaks.getString("STR_OPTIONS"), 14);
         this.mainMenu.getList().addItem(tweaks.getString("STR_HELP"), 15);
         this.mainMenu.getList().addItem(tweaks.getString("STR_ABOUT"), 28);
         // The store entry appears only with a store link and `"menu"` in the buy setup property.
         if (this.hasBuyLink() && this.hasMenuOption()) {
            this.mainMenu.getList().addItem(this.getStoreLabel(), 41);
         }

         this.mainMenu.getList().addItem(tweaks.getString("STR_EXIT"), 2);
         this.mainMenu.layout();
         // The menu is horizontally centred and vertically centred in the height below the
         // layout's `"title"` item, plus 8 pixels.
         int titleBottom = this.app.layout.getYByName("title") + this.app.layout.getHByName("title");
         int y = 8 + titleBottom + (this.app.getHeight() - titleBottom - this.mainMenu.getHeight()) / 2;
         int x = (this.app.getWidth() - this.mainMenu.getWidth()) / 2;
         this.mainMenu.setPosition(x, y);
         this.app.setSoftKeys(tweaks.getString("STR_SELECT"), null, tweaks.getString("STR_EXIT"));
      } else if (menu == this.defeatMenu) {
         this.app.setSoftKeys(null, null, this.app.tweaks.getString("STR_BACK"));
      } else if (menu == this.optionsMenu) {
         TweakTable tweaks = this.app.tweaks;
         this.initMenuStyle(this.optionsMenu);
         // The sound item's command is the action it performs: 25 turns sound off and 26 turns it
         // on, so its label shows the current state.
         if (this.app.getSoundPlayer().isEnabled()) {
            this.optionsMenu.getList().addItem(tweaks.getString("STR_SOUND_IS_ON"), 25);
         } else {
            this.optionsMenu.getList().addItem(tweaks.getString("STR_SOUND_IS_OFF"), 26);
         }

         boolean available = true;
         if (this.app.savedLevel == -100) {
            available = false;
         }

         if (this.optionsFromGame && !this.app.battle.campaignBattle) {
            available = false;
         }

         this.optionsMenu.getList().addItem(tweaks.getString("STR_BEST_TIMES"), 33);
         if (this.app.canChangeLanguage()) {
            this.optionsMenu.getList().addItem(tweaks.getString("STR_LANGUAGE"), 39);
         }

         this.optionsMenu.getList().setCaption(tweaks.getString("STR_OPTIONS"));
         this.optionsMenu.layout();
         this.app.setSoftKeys(tweaks.getString("STR_SELECT"), null, this.app.tweaks.getString("STR_BACK"));
      } else if (menu == this.helpMenu) {
         // The help menu opens on Controls and the continue menu on Continue game.
         this.helpMenu.getList().selectValue(30);
         this.app.setSoftKeys(this.app.tweaks.getString("STR_SELECT"), null, this.app.tweaks.getString("STR_BACK"));
      } else if (menu == this.continueMenu) {
         this.continueMenu.getList().selectValue(12);
         this.app.setSoftKeys(this.app.tweaks.getString("STR_SELECT"), null, this.app.tweaks.getString("STR_BACK"));
      } else if (this.app.progress.started) {
         this.app.setSoftKeys(this.app.tweaks.getString("STR_SELECT"), null, this.app.tweaks.getString("STR_BACK"));
      } else {
         this.app.setSoftKeys(null, null, null);
      }

   }

   /**
    * Dispatches a key by `state`. States 1 to 4 consume the key and return. State 5 handles
    * scrolling and Done. Only state 0 reaches menu handling at the end; other states ignore keys.
    */
   public void onKey(int key) {
      this.lastKey = key;
      if (this.state == 1) {
         this.onSelectionKey(key);
         return;
      } else {
         if (this.state == 2) {
            // The right soft key or OK leaves the victory screen.
            if (key == this.app.softKeyRight || key == GameScreen.keyOk) {
               // Leaving the victory screen shows the best-times table with the play time in
               // seconds as the score.
               this.setScore(this.app.getPlayTimeSeconds(), this.app.campaignDifficulty);
            }

            return;
         }

         if (this.state == 3) {
            // Any other key scrolls the panel; Back or OK closes it.
            if (key != this.app.softKeyRight && key != GameScreen.keyOk) {
               this.infoPanel.handleKey(key);
               return;
            }

            this.returnToMain();
            return;
         }

         if (this.state == 4) {
            // Yes or No stores the sound choice, saves settings and reports the choice to the app.
            if (this.confirmState == 0) {
               if (key == this.app.softKeyLeft) {
                  this.app.getSoundPlayer().setEnabled(true);
                  this.app.saveSettings();
                  this.app.savedChoice();
               } else if (key == this.app.softKeyRight) {
                  this.app.getSoundPlayer().setEnabled(false);
                  this.app.saveSettings();
                  this.app.savedChoice();
               }
            } else if (this.confirmState == 1) {
               // Yes goes to civilisation selection; No returns to the main menu.
               if (key == this.app.softKeyLeft) {
                  this.startCivSelect();
               } else if (key == this.app.softKeyRight) {
                  this.setMenu(this.mainMenu);
               }
            } else if (this.confirmState == 2) {
               // The Hard-locked error offers only Back, which returns to the difficulty menu.
               if (key == this.app.softKeyRight) {
                  this.setMenu(this.difficultyMenu);
               }
            } else if (this.confirmState == 3) {
               if (key == this.app.softKeyRight) {
                  this.app.stopAll();
               }
            } else if (this.confirmState == 4) {
               if (key == this.app.softKeyLeft) {
                  this.requestQuit();
               }

               if (key == this.app.softKeyRight) {
                  this.app.stopAll();
               }
            } else if (this.confirmState == 5) {
               // Yes stops the music and switches to timed splash 7, which later calls
               // `startExit`.
               if (key == this.app.softKeyLeft) {
                  this.app.music.stop();
                  this.setConfirmType(7);
               } else if (key == this.app.softKeyRight) {
                  this.setMenu(this.mainMenu);
               }
            } else if (this.confirmState == 6) {
               // Yes asks the platform to open the store URL and stops the app when the request
               // returns true. Exceptions are swallowed, so the dialog stays up.
               if (key == this.app.softKeyLeft) {
                  this.app.stopSounds();

                  try {
                     if (FGApp.app.platformRequest(this.getStoreUrl())) {
                        this.app.stopAll();
                     }
                  } catch (Exception e) {
                  }
               } else if (key == this.app.softKeyRight) {
                  this.setMenu(this.mainMenu);
               }
            } else if (this.confirmState == 7) {
               // Keys act only while the store and exit soft keys are shown; otherwise the timer
               // alone ends the splash.
               if (this.hasBuyLink() && this.hasExitOption()) {
                  if (key == this.app.softKeyLeft) {
                     this.app.stopSounds();

                     try {
                        if (FGApp.app.platformRequest(this.getStoreUrl())) {
                           this.app.stopAll();
                        }
                     } catch (Exception e) {
                     }
                  } else if (key == this.app.softKeyRight) {
                     this.startExit();
                  }
               }
            } else if (this.confirmState == 8 && key == this.app.softKeyRight) {
               ;
            }

            return;
         }

         if (this.state == 5) {
            // Scrolling is ignored until a paint has computed `visibleRows`.
            if (this.visibleRows != -1) {
               if (key == GameScreen.keyUp) {
                  --this.scrollOffset;
                  if (this.scrollOffset < 0) {
                     this.scrollOffset = 0;
                  }
               } else if (key == GameScreen.keyDown) {
                  ++this.scrollOffset;
                  int maxOffset = 10 - this.visibleRows;
                  if (this.scrollOffset > maxOffset) {
                     this.scrollOffset = maxOffset;
                  }
               }
            }

            if (key == this.app.softKeyRight || key == GameScreen.keyOk) {
               // When the table was opened from options, the player returns there.
               if (this.currentScore == -1) {
                  this.setMenu(this.optionsMenu);
                  return;
               }

               // After a scored run, the main menu is set and the level is restarted with the
               // play time in seconds.
               this.setMenu(this.mainMenu);
               FGApp.app.startLevel(this.app.getPlayTimeSeconds());
               return;
            }
         }
      }

      if (this.state == 0) {
         // The civilisation menu is browsed sideways, so sideways keys act as list navigation.
         if (this.currentMenu == this.civMenu) {
            if (key == GameScreen.keyLeft) {
               key = GameScreen.keyUp;
            } else if (key == GameScreen.keyRight) {
               key = GameScreen.keyDown;
            }
         }

         this.currentMenu.handleKey(key);
         // OK or the left soft key runs the selected item's command value after `handleKey`, so
         // the selection is current.
         if (key == GameScreen.keyOk || key == this.app.softKeyLeft) {
            this.handleCommand(this.currentMenu.getList().getSelectedValue());
         }

         // The right soft key, `altKeyA` and `keyC` all act as Back, each menu having its own
         // target.
         if (key == this.app.softKeyRight || key == this.app.altKeyA || key == this.app.keyC) {
            if (this.currentMenu == this.mainMenu) {
               this.setConfirmType(5);
            } else if (this.currentMenu == this.civMenu) {
               this.setMenu(this.mainMenu);
            } else if (this.currentMenu == this.difficultyMenu) {
               if (this.civChosen) {
                  this.setMenu(this.civMenu);
               } else {
                  this.setMenu(this.mainMenu);
               }
            } else if (this.currentMenu == this.continueMenu) {
               // Back from the continue menu resumes the battle, the same as choosing Continue
               // game.
               this.handleCommand(12);
            } else if (this.currentMenu == this.optionsMenu) {
               if (this.optionsFromGame) {
                  this.setMenu(this.continueMenu);
               } else {
                  this.setMenu(this.mainMenu);
               }
            } else if (this.currentMenu == this.defeatMenu) {
               this.setMenu(this.mainMenu);
            } else if (this.currentMenu == this.helpMenu) {
               this.setMenu(this.helpReturnMenu);
            } else if (this.currentMenu == this.languageMenu && this.app.progress.started) {
               this.setMenu(this.optionsMenu);
            }
         }

      }
   }

   /**
    * Handles keys in the tech browser. Back leaves it; left and right move the cursor level with a
    * slide; up, down and OK are taken only between slides. OK buys in campaign mode and returns to
    * the battle otherwise.
    */
   public void onSelectionKey(int key) {
      if (!this.busy) {
         // Back goes to the main menu from the campaign browser, or to the continue menu when
         // viewing a battle side.
         if (key == this.app.softKeyRight) {
            if (this.campaignMode) {
               this.setMenu(this.mainMenu);
            } else {
               this.setMenu(this.continueMenu);
            }

         } else {
            this.lockReason = 0;
            // Left and right restart the slide even mid-slide, and stop at levels 0 and 9.
            if (key == GameScreen.keyLeft) {
               if (this.techLevels[this.techType] > 0) {
                  this.techLevels[this.techType]--;
                  this.slideTimer.start(300);
                  this.cursorMovedLeft = true;
               }
            } else if (key == GameScreen.keyRight && this.techLevels[this.techType] < 9) {
               this.techLevels[this.techType]++;
               this.slideTimer.start(300);
               this.cursorMovedLeft = false;
            }

            // Up, down and OK pressed during the 300 ms slide are dropped.
            if (this.slideTimer.isExpired()) {
               if (key == GameScreen.keyDown) {
                  ++this.techType;
                  if (this.techType >= 3) {
                     this.techType = 0;
                  }
               } else if (key == GameScreen.keyUp) {
                  --this.techType;
                  if (this.techType < 0) {
                     this.techType = 2;
                  }
               }

               if (key == GameScreen.keyOk) {
                  if (this.campaignMode) {
                     // Only the player's cap, entry 0, is checked. For example, with a cap of 2
                     // and 5 advance slots: level 2 gives reason 1, level 6 gives reason 3, level
                     // 4 gives reason 2, and level 3 is bought.
                     int level = this.techLevels[this.techType];
                     int[] caps;
                     switch(this.techType) {
                        case 0:
                           caps = this.app.techCapsA;
                           break;
                        case 1:
                           caps = this.app.techCapsB;
                           break;
                        case 2:
                           caps = this.app.techCapsC;
                           break;
                        default:
                           return;
                     }

                     if (level <= caps[0]) {
                        this.lockReason = 1;
                     } else if (level > this.app.battle.advanceSlots[this.app.battle.diffIndex]) {
                        this.lockReason = 3;
                     } else if (level > caps[0] + 1) {
                        this.lockReason = 2;
                     } else {
                        // This increments element 0 of the shared caps table directly. techSide
                        // is 0 whenever the campaign tech screen is opened.
                        ++caps[0];
                     }

                     // A purchase plays effect 11 and sets `busy` for 200 ms, after which `update`
                     // continues the campaign.
                     if (this.lockReason == 0) {
                        this.buyTimer.start(200);
                        this.busy = true;
                        this.app.playEffect(11);
                     }
                  } else {
                     // Outside campaign mode, OK goes straight back to the battle.
                     this.switchScreen(this.app.battle);
                  }
               }

            }
         }
      }
   }

   /**
    * Empties the text panel and returns to the menu that `openHelp` recorded.
    */
   public void returnToMain() {
      this.infoPanel.clear();
      this.setMenu(this.returnMenu);
   }

   public void onAction(int action) {
   }

   /**
    * Registers every image this screen uses so the loader can fetch them before `loadImages`. The
    * victory layout's `"castle"` item is hidden because `drawVictory` places the battle side's
    * sprite there.
    */
   public void preloadImages(ImageLoader loader) {
      loader.registerImage("bannerL.png");
      loader.registerImage("bannerM.png");
      loader.registerImage("arrowLarge.png");
      this.victoryLayout.load("victory.lyt");
      this.victoryLayout.hideItem("castle");
      this.victoryLayout.registerSprites(loader);
      loader.registerImage("arrowDown.png");
      loader.registerImage("popupUnit.png");
      loader.registerImage("popupFood.png");
      loader.registerImage("popupOre.png");
   }

   /**
    * Fetches the registered images, sizes the tech slots, and then builds the menus, whose style
    * needs `arrowDown`.
    */
   public void loadImages(ImageLoader loader) {
      this.bannerLarge = loader.getImage("bannerL.png");
      this.bannerMedium = loader.getImage("bannerM.png");
      this.arrowLarge = loader.getImage("arrowLarge.png");
      this.victoryLayout.loadSprites(loader);
      this.arrowDown = loader.getImage("arrowDown.png");
      this.unitPopupImage = loader.getImage("popupUnit.png");
      this.foodPopupImage = loader.getImage("popupFood.png");
      this.orePopupImage = loader.getImage("popupOre.png");
      int maxWidth = 0;

      for(int line = 0; line < 3; ++line) {
         for(int level = 0; level < 10; ++level) {
            String label = this.app.techLabel(line, level);
            int labelWidth = this.app.font.getStringWidth(label);
            if (maxWidth < labelWidth) {
               maxWidth = labelWidth;
            }
         }
      }

      // For example, a widest label of 27 pixels gives slots 30 wide.
      this.techSlotSize = 3 + maxWidth;
      this.buildMenus();
   }

   /**
    * Fills the fixed menus with their command values: difficulty 3-5, civilisations 8-11
    * (wrapping), continue 12, 16, 14, 15, 23, 24, defeat 21-22, help 30-31, and languages 34-38
    * for those the app reports available.
    */
   public void buildMenus() {
      TweakTable tweaks = this.app.tweaks;
      this.initMenuStyle(this.difficultyMenu);
      this.difficultyMenu.getList().addItem(tweaks.getString("STR_EASY"), 3);
      this.difficultyMenu.getList().addItem(tweaks.getString("STR_MEDIUM"), 4);
      this.difficultyMenu.getList().addItem(tweaks.getString("STR_HARD"), 5);
      this.difficultyMenu.getList().setCaption(tweaks.getString("STR_DIFFICULTY"));
      this.difficultyMenu.layout();
      this.initMenuStyle(this.civMenu);
      this.civMenu.getList().addItem(tweaks.getString("STR_CIVNAME_0"), 8);
      this.civMenu.getList().addItem(tweaks.getString("STR_CIVNAME_1"), 9);
      this.civMenu.getList().addItem(tweaks.getString("STR_CIVNAME_2"), 10);
      this.civMenu.getList().addItem(tweaks.getString("STR_CIVNAME_3"), 11);
      this.civMenu.getList().setWrap(true);
      this.civMenu.layout();
      this.initMenuStyle(this.continueMenu);
      this.continueMenu.getList().addItem(tweaks.getString("STR_CONTINUE_GAME"), 12);
      this.continueMenu.getList().addItem(tweaks.getString("STR_QUIT_GAME"), 16);
      this.continueMenu.getList().addItem(tweaks.getString("STR_OPTIONS"), 14);
      this.continueMenu.getList().addItem(tweaks.getString("STR_HELP"), 15);
      this.continueMenu.getList().addItem(tweaks.getString("STR_SHOW_TECH"), 23);
      this.continueMenu.getList().addItem(tweaks.getString("STR_SHOW_ENEMY_TECH"), 24);
      this.continueMenu.layout();
      this.initMenuStyle(this.defeatMenu);
      this.defeatMenu.getList().addItem(tweaks.getString("STR_REPLAY_LEVEL"), 21);
      this.defeatMenu.getList().addItem(tweaks.getString("STR_QUIT_GAME"), 22);
      this.defeatMenu.getList().setCaption(tweaks.getString("STR_DEFEAT"));
      this.defeatMenu.layout();
      this.initMenuStyle(this.helpMenu);
      this.helpMenu.getList().addItem(tweaks.getString("STR_CONTROLS"), 30);
      this.helpMenu.getList().addItem(tweaks.getString("STR_TIPS"), 31);
      this.helpMenu.getList().setCaption(tweaks.getString("STR_HELP"));
      this.helpMenu.layout();
      this.initMenuStyle(this.languageMenu);
      if (this.app.languageAvailable(0)) {
         this.languageMenu.getList().addItem("English", 34);
      }

      if (this.app.languageAvailable(1)) {
         this.languageMenu.getList().addItem("Français", 35);
      }

      if (this.app.languageAvailable(2)) {
         this.languageMenu.getList().addItem("Italiano", 36);
      }

      if (this.app.languageAvailable(3)) {
         this.languageMenu.getList().addItem("Deutsch", 37);
      }

      if (this.app.languageAvailable(4)) {
         this.languageMenu.getList().addItem("Español", 38);
      }

      this.languageMenu.layout();
   }

   /**
    * Reloads the banners straight from their files and refills only the language list.
    */
   public void rebuildLanguageMenu() {
      this.bannerLarge = GameImage.load("bannerL.png");
      this.bannerMedium = GameImage.load("bannerM.png");
      this.initMenuStyle(this.languageMenu);
      if (this.app.languageAvailable(0)) {
         this.languageMenu.getList().addItem("English", 34);
      }

      if (this.app.languageAvailable(1)) {
         this.languageMenu.getList().addItem("Français", 35);
      }

      if (this.app.languageAvailable(2)) {
         this.languageMenu.getList().addItem("Italiano", 36);
      }

      if (this.app.languageAvailable(3)) {
         this.languageMenu.getList().addItem("Deutsch", 37);
      }

      if (this.app.languageAvailable(4)) {
         this.languageMenu.getList().addItem("Español", 38);
      }

      this.languageMenu.layout();
   }

   public void onShow() {
      super.onShow();
   }

   public void onHide() {
      super.onHide();
   }

   /**
    * Maps a menu command value to its action; values without a case are ignored.
    */
   public void handleCommand(int command) {
      switch(command) {
         case 2:
            this.setConfirmType(5);
            break;
         case 3:
         case 4:
         case 5:
            // Hard difficulty is refused with an error dialog until hardUnlocked is set, which
            // happens on a win on Medium (difficulty 1).
            if (command == 5 && !this.app.hardUnlocked) {
               this.setConfirmType(2);
               return;
            }

            // Difficulty commands 3 to 5 become difficulty indices 0 to 2.
            this.selectedDifficulty = command - 3;
            if (this.quickPlay) {
               // Quick play starts at once with the random civilisation and era and the chosen
               // difficulty.
               this.app.battle.setupBattle(this.battleSeed, this.selectedDifficulty, this.era, this.civNumber, this.enemyCiv, false);
               this.switchScreen(this.app.battle);
               break;
            }

            this.app.startCampaign(this.civNumber, this.selectedDifficulty);
            break;
         case 7:
            // With no saved level the campaign starts at civilisation selection; otherwise the
            // player must first confirm abandoning the saved campaign.
            if (this.app.savedLevel == -100) {
               this.startCivSelect();
               break;
            }

            this.setConfirmType(1);
            break;
         case 8:
         case 9:
         case 10:
         case 11:
            // Civ commands 8 to 11 give civilisations 0 to 3; difficulty is asked next.
            this.civNumber = command - 8;
            this.civChosen = true;
            this.setMenu(this.difficultyMenu);
            break;
         case 12:
            this.switchScreen(this.app.battle);
            break;
         case 13:
            this.battleSeed = this.app.seed;
            // Quick play picks a random civilisation and era (0 to 3 each). It then
            // skips civilisation selection, so Back from difficulty returns to the main menu.
            this.civNumber = this.app.nextRandom() % 4;
            this.era = this.app.nextRandom() % 4;
            this.enemyCiv = this.era;
            this.quickPlay = true;
            this.civChosen = false;
            this.setMenu(this.difficultyMenu);
            break;
         case 14:
            // Remembers whether options came from the main or the continue menu, so Back returns
            // to the right place.
            if (this.currentMenu == this.mainMenu) {
               this.optionsFromGame = false;
            } else if (this.currentMenu == this.continueMenu) {
               this.optionsFromGame = true;
            } else {
               GameScreen.logError("invalid entry state for options menu mode");
            }

            this.setMenu(this.optionsMenu);
            break;
         case 15:
            this.helpReturnMenu = this.currentMenu;
            this.setMenu(this.helpMenu);
            break;
         case 16:
            this.setMenu(this.mainMenu);
            break;
         case 17:
            // Continuing a campaign shows the purchase screen while the player still has a tech to
            // buy; otherwise the next battle starts.
            if (this.app.hasTechToBuy(0)) {
               this.techSide = 0;
               this.openTechScreen(true);
               return;
            }

            this.app.startNewGame();
            this.switchScreen(this.app.battle);
            break;
         case 21:
            this.app.startNewGame();
            this.switchScreen(this.app.battle);
            break;
         case 22:
            this.setMenu(this.mainMenu);
            // Quitting after a defeat writes any pending settings save once.
            if (savePending) {
               savePending = false;
               this.app.saveSettings();
            }
            break;
         case 23:
            this.techSide = 0;
            this.openTechScreen(false);
            break;
         case 24:
            this.techSide = 1;
            this.openTechScreen(false);
            break;
         case 25:
            this.app.getSoundPlayer().setEnabled(false);
            this.setMenu(this.optionsMenu);
            // Settings are saved after `setMenu` has rebuilt the options menu with the new sound
            // label.
            this.app.saveSettings();
            break;
         case 26:
            this.app.getSoundPlayer().setEnabled(true);
            // Effect 3 is played after sound is enabled, so it can be heard.
            this.app.playEffect(3);
            this.setMenu(this.optionsMenu);
            this.app.saveSettings();
            break;
         case 28:
            this.openHelp(this.app.tweaks.getString("STR_ABOUT"), "about.txt", this.mainMenu);
            break;
         case 29:
            // Returns at once after forcing the app to exit.
            FGApp.app.forceExit();
            return;
         case 30:
            // Touch devices get the touch controls help file instead of the key help file.
            if (GameScreen.touchEnabled) {
               this.openHelp(this.app.tweaks.getString("STR_CONTROLS"), this.app.localizedFile("helptouch").getText(), this.helpMenu);
               break;
            }

            this.openHelp(this.app.tweaks.getString("STR_CONTROLS"), this.app.localizedFile("help").getText(), this.helpMenu);
            break;
         case 31:
            this.openHelp(this.app.tweaks.getString("STR_TIPS"), this.app.localizedFile("tips").getText(), this.helpMenu);
            break;
         case 32:
            // A battle in play is resumed with a full redraw; otherwise a battle is set up with
            // the app seed and all indices 0, then started.
            if (this.app.battle.inPlay) {
               this.app.battle.resumeBattle();
               this.app.battle.fullRedraw = true;
               this.switchScreen(this.app.battle);
               break;
            }

            this.app.battle.setupBattle(this.app.seed, 0, 0, 0, 0, false);
            this.app.battle.beginBattle();
            this.switchScreen(this.app.battle);
            break;
         case 33:
            // Score -1 opens the table for viewing only.
            this.setScore(-1, -1);
            break;
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
            // Language commands 34 to 38 give language indices 0 to 4.
            this.languageIndex = command - 34;
            this.startLanguageChange();
            break;
         case 39:
            this.setMenu(this.languageMenu);
            break;
         case 40:
            this.openHelp("log", "log.txt", this.helpMenu);
            break;
         case 41:
            this.setConfirmType(6);
            break;
         default:
            break;
      }

   }

   /**
    * Starts a campaign-style setup: a fresh seed, era and enemy 0, quick play off, then the
    * civilisation menu.
    */
   public void startCivSelect() {
      this.battleSeed = this.app.seed;
      this.enemyCiv = 0;
      this.era = 0;
      this.quickPlay = false;
      this.setMenu(this.civMenu);
   }

   /**
    * Shows the purchase screen while the player has a tech to buy; otherwise starts the next
    * battle.
    */
   public void continueCampaign() {
      if (this.app.hasTechToBuy(0)) {
         this.techSide = 0;
         this.openTechScreen(true);
      } else {
         this.app.startNewGame();
         this.switchScreen(this.app.battle);
      }

   }

   /**
    * Clears the navigator stack before showing the target, so the menu screen is not left beneath
    * it.
    */
   public void switchScreen(GameObject screen) {
      this.app.navigator.clear();
      this.app.navigator.show(screen);
   }

   /**
    * Refills the fixed menus by running `buildMenus` again.
    */
   public void reloadMenus() {
      this.buildMenus();
   }
}
