/*
 * Runs the in-game pause menu: a ring of six icons (screen 0) that leads to screens for hero
 * status, skills, equipment, items, help and the system list (save, load, volume, quit). A caller
 * activates it with setActive(true), then forwards key codes to handleKey and paints each frame
 * through render; both switch on the static screen field, so whatever a key handler writes there
 * decides what the next frame shows. Party data is read and changed in static GameScreen arrays
 * indexed by an Actor's kind, while selectedHero is a position in the party Vector. The
 * GameController message box and target menu, when visible, take keys first and are painted last.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterMenu {
   /**
    * True from setActive(true) until setActive(false).
    */
   public boolean active = false;

   /**
    * Screen codes used by render and handleKey: 0 ring, 1 status, 2 equipment, 3 items, 4 help, 5
    * system, 7 skills, 51 save/load list, 52 volume; any other value paints only the overlays and
    * ignores keys.
    */
   public static int screen;
   /**
    * Position in GameScreen.party, not a role id; the role id used for the GameScreen arrays comes
    * from that Actor's kind.
    */
   private int selectedHero = 0;
   /**
    * Shared by the system list (row in pauseMenuLabels) and the skill list (absolute skill slot,
    * scroll included); both screens reset it when left.
    */
   private int cursor = 0;
   /**
    * First visible row, shared by the five-row save list and the three-row skill list.
    */
   private int scrollOffset = 0;
   /**
    * Highlighted save slot, passed to saveToSlot and beginGame as the slot number.
    */
   private int selectedIndex = 0;
   /**
    * Row inside subItems while the skill target sub-menu is open; subItems holds the names offered
    * there and subMenuOpen switches handleSkillKey into that mode.
    */
   private int subCursor = 0;
   private String[] subItems = null;
   private boolean subMenuOpen = false;
   /**
    * Filled from the party on each activation, one entry per member, so the party fits in three
    * places.
    */
   private Actor[] heroes = new Actor[3];
   /**
    * Party display names in party order, handed to the target menu when an item is used.
    */
   public static String[] targetNames;
   /**
    * Item ids from refreshItemList; static, so the item screen and any other reader see the same
    * list.
    */
   public static byte[] itemList;
   /**
    * Equipment screen mode: false shows the hero's three slots, true shows the candidate list for
    * the highlighted slot; confirm and back keys flip it.
    */
   private boolean armMode = false;
   private Image menuIcons;
   private Image numberImage;
   private Image faceSheet;
   private Image faceImage;
   public FrameAnimator skillPanel;
   public FrameAnimator statusPanel;
   public FrameAnimator armPanel;
   public FrameAnimator equipPanel;
   public FrameAnimator itemPanel;
   public FrameAnimator bgPanel;
   private Image menuLabelOn;
   private Image menuLabelOff;
   private Image selectIcon;
   /**
    * System screen state: 0 is the option list, 1 is the "return to main menu" confirmation.
    */
   private int menuState = 0;
   /**
    * Role id set by useSkill and read by applySkill, so a skill can only be applied after useSkill
    * has opened the sub-menu for it.
    */
   private int casterRoleId = -1;
   public int cellSize = 16;
   public int screenWidth = 240;
   public int rowHeight = 14;
   /**
    * The item list shows four rows; the highlighted entry is itemList[itemScroll + itemCursor],
    * with itemCursor kept in 0..3.
    */
   public int itemScroll = 0;
   public int itemCursor = 0;
   /**
    * Built lazily by renderItemPanel for the highlighted item and set to null after each item key,
    * so the next frame rebuilds it.
    */
   public ScrollingText tooltip;
   /**
    * Window start for armCandidates, paired with armCursor the same way itemScroll pairs with
    * itemCursor.
    */
   private int armScroll = 0;
   /**
    * Description of the equipment entry in focus, or the help text while screen 4 is shown.
    */
   private ScrollingText popup;
   /**
    * One label per equipment slot; the index is the slot number used in roleEquip and compared
    * with itemTable.typeValues.
    */
   private static final String[] slotNames = new String[]{"头", "衣", "武"};
   /**
    * Integer item ids the hero can put in the current slot; after refreshArmCandidates the last
    * entry is -1, meaning "remove".
    */
   private Vector armCandidates = new Vector();
   private int armCursor = 0;
   private int slotCursor = 0;
   public String[] skillNames = null;
   /**
    * Tip text for the highlighted skill; skillDescDirty asks renderSkillPanel to replace its text
    * on the next frame.
    */
   public ScrollingText skillDesc = null;
   private boolean skillDescDirty = false;
   private final String[] menuLabels = new String[]{"人物", "技能", "装备", "物品", "任务", "系统"};
   /**
    * Screen position of each ring icon as {x, y}, in menuLabels order; menuTextPos puts each label
    * 20 pixels above its icon.
    */
   private final int[][] menuIconPos = new int[][]{{90, 64}, {150, 64}, {180, 160}, {150, 256}, {90, 256}, {60, 160}};
   private final int[][] menuTextPos = new int[][]{{90, 44}, {150, 44}, {180, 140}, {150, 236}, {90, 236}, {60, 140}};
   /**
    * Column indices into the {x, y} pairs of menuIconPos and menuTextPos.
    */
   private int xColumn = 0;
   private int yRow = 1;
   private final int menuCount;
   /**
    * Ring entry that is highlighted and opened on confirm; render forces 3 while the item screen
    * runs with battleState -1.
    */
   private int menuIndex;
   // true when the save list loads a game instead of saving one
   private boolean loadMode = false;

   /**
    * Only sets up the ring count and screen; images and party data are loaded later by
    * setActive(true).
    */
   public CharacterMenu() {
      this.menuCount = this.menuLabels.length;
      screen = 0;
   }

   /**
    * Resets the ring, copies the party into heroes, loads the menu images, then builds six
    * animators over one shared sprite sheet, each playing its own animation index (status 0,
    * skills 1, equip 2, arm 3, item 4, background 5). It runs on every activation, so images and
    * the item list reflect the state at the moment the menu opens. The tooltip is cleared so the
    * item screen builds a fresh one.
    */
   private void initAssets() {
      this.menuIndex = 0;

      for(int i = 0; i < GameScreen.party.size(); ++i) {
         this.heroes[i] = (Actor)GameScreen.party.elementAt(i);
      }

      this.menuIcons = ImageUtil.loadImage("/main/gmenu.png");
      this.numberImage = ImageUtil.loadImage("/LiBai_UI/num0.png");
      this.faceSheet = ImageUtil.loadImage("/LiBai_UI/system_face.png");
      this.faceImage = ImageUtil.loadImage("/LiBai_UI/face3.png");
      this.menuLabelOn = ImageUtil.loadImage("/LiBai_UI/menu_zi_01.png");
      this.menuLabelOff = ImageUtil.loadImage("/LiBai_UI/menu_zi_02.png");
      this.selectIcon = ImageUtil.loadImage("/LiBai_UI/zi2.png");
      SpriteSheet spriteSheet = new SpriteSheet("/LiBai_UI/LiBai_UI.anu2");
      // The sheet is loaded once here and then shared by all six animators created below.
      spriteSheet.loadPending();
      this.skillPanel = new FrameAnimator(spriteSheet);
      this.skillPanel.play(1, -1);
      this.statusPanel = new FrameAnimator(spriteSheet);
      this.statusPanel.play(0, -1);
      this.armPanel = new FrameAnimator(spriteSheet);
      this.armPanel.play(3, -1);
      this.equipPanel = new FrameAnimator(spriteSheet);
      this.equipPanel.play(2, -1);
      this.itemPanel = new FrameAnimator(spriteSheet);
      this.itemPanel.play(4, -1);
      this.bgPanel = new FrameAnimator(spriteSheet);
      this.bgPanel.play(5, -1);
      // The item list is rebuilt for the current battleState before any screen reads it.
      this.refreshItemList();
      this.tooltip = null;
   }

   /**
    * With battleState 0 every collected id is listed; in any other state only usable items remain.
    */
   public final void refreshItemList() {
      if (GameScreen.battleState == 0) {
         itemList = GameScreen.collectItemIds();
      } else {
         itemList = filterUsableItems();
      }

   }

   // keeps only the usable items (ids 64..87)
   private static byte[] filterUsableItems() {
      byte[] collected = GameScreen.collectItemIds();
      // A null list from collectItemIds is treated as empty, so this returns an empty array rather
      // than null.
      byte[] ids = collected == null?new byte[0]:collected;
      byte count = 0;

      byte id;
      int i;
      for(i = 0; i < ids.length; ++i) {
         id = ids[i];
         if(id > 63 && id < 88) {
            ++count;
         }
      }

      byte[] filtered = new byte[count];
      byte pos = 0;

      for(i = 0; i < ids.length; ++i) {
         id = ids[i];
         if(id > 63 && id < 88) {
            filtered[pos++] = id;
         }
      }

      return filtered;
   }

   /**
    * Draws the current screen first and the message box and target menu afterwards, so those
    * overlays always sit on top.
    */
   public final void render(Graphics g) {
      switch(screen) {
         case 0:
            this.renderMenuBackground(g);
            break;
         case 1:
            this.renderStatusPanel(g);
            break;
         case 2:
            this.renderDetail(g);
            break;
         case 3:
            // With battleState -1 the item screen keeps the item icon highlighted in the ring.
            if(GameScreen.battleState == -1) {
               this.menuIndex = 3;
            }

            this.renderItemPanel(g);
            break;
         case 4:
            this.renderHelp(g);
            break;
         case 5:
            this.renderSystemMenu(g);
            break;
         case 7:
            this.renderSkillPanel(g);
            break;
         case 51:
            this.renderSaveList(g);
            break;
         case 52:
            renderVolume(g);
      }

      if(GameController.messageBox.visible) {
         GameController.messageBox.paint(g);
      }

      if(GameController.targetMenu.visible) {
         GameController.targetMenu.draw(g);
      }

   }

   /**
    * Translates number keys to the direction codes the handlers use (1 up, 2 down, 3 left, 4
    * right, 5 confirm); codes 6 and 7 pass through unchanged, and the handlers treat 7 as back
    * and, in most screens, 6 like 5.
    */
   public final void handleKey(int key) {
      // number keys 2/4/5/6/8 act as up/left/confirm/right/down
      switch(key) {
         case Canvas.KEY_NUM2:
            key = 1;
            break;
         case Canvas.KEY_NUM4:
            key = 3;
            break;
         case Canvas.KEY_NUM5:
            key = 5;
            break;
         case Canvas.KEY_NUM6:
            key = 4;
            break;
         case Canvas.KEY_NUM8:
            key = 2;
      }

      // An open message box or target menu takes every key before the current screen does.
      if(GameController.messageBox.visible) {
         GameController.log("msgbox input " + screen);
         GameController.messageBox.keyPressed(key);
      } else if(GameController.targetMenu.visible) {
         GameController.targetMenu.handleKey(key);
         // Closing the target menu with confirm or back drops the item tooltip, so the next item
         // frame describes the list as it is then.
         if(key == 5 || key == 6) {
            this.tooltip = null;
         }

      } else {
         switch(screen) {
            case 0:
               this.handleMainMenuKey(key);
               break;
            case 1:
               this.handleAttrKey(key);
               break;
            case 2:
               this.handleDetailKey(key);
               break;
            case 3:
               this.handleItemKey(key);
               break;
            case 4:
               handleBackKey(key);
               break;
            // Case 5 runs into the empty case 6 and stops there.
            case 5:
               this.handleSystemKey(key);
            case 6:
            default:
               break;
            case 7:
               this.handleSkillKey(key);
               break;
            case 51:
               this.handleSaveKey(key);
               break;
            case 52:
               handleVolumeKey(key);
         }

      }
   }

   /**
    * In state 0, up and down wrap over pauseMenuLabels (up from row 0 goes to the last row),
    * confirm runs the row and back returns to the ring; in state 1 confirm quits to the main menu
    * and back cancels to state 0.
    */
   private void handleSystemKey(int keycode) {
      switch(this.menuState) {
         case 0:
            switch(keycode) {
               case 1:
                  --this.cursor;
                  if(this.cursor < 0) {
                     this.cursor = GameScreen.pauseMenuLabels.length - 1;
                     return;
                  }
                  break;
               case 2:
                  ++this.cursor;
                  if(this.cursor > GameScreen.pauseMenuLabels.length - 1) {
                     this.cursor = 0;
                     return;
                  }
                  break;
               case 5:
               case 6:
                  this.confirmSelection();
                  return;
               case 7:
                  this.cursor = 0;
                  screen = 0;
            }

            return;
         case 1:
            switch(keycode) {
               case 5:
               case 6:
                  this.confirmSelection();
                  break;
               case 7:
                  this.menuState = 0;
            }

            return;
         default:
      }
   }

   /**
    * State 0 acts on the highlighted row: 0 closes the menu, 1 opens the save list for saving, 2
    * opens it for loading, 3 opens volume, 4 asks for confirmation. State 1 leaves the game
    * through leaveMenu(0).
    */
   private void confirmSelection() {
      switch(this.menuState) {
         case 0:
            switch(this.cursor) {
               case 0:
                  // setActive(false) has already stored the old state in returnState and picked 18
                  // or 15; the next lines then force 18 whatever the battleState.
                  this.setActive(false);
                  screen = 0;
                  GameScreen.screenState = 18;
                  this.cursor = 0;
                  this.menuIndex = 0;
                  return;
               case 1:
               case 2:
                  if(this.cursor == 1) {
                     this.loadMode = false;
                  } else if(this.cursor == 2) {
                     this.loadMode = true;
                  }

                  // Slot summaries are reread before the list is shown, so it matches what is
                  // stored in all twenty slots.
                  this.selectedIndex = 0;
                  screen = 51;
                  refreshSaveSlots();
                  return;
               case 3:
                  screen = 52;
                  return;
               case 4:
                  this.menuState = 1;
            }
            return;
         case 1:
            this.menuState = 0;
            this.cursor = 0;
            this.menuIndex = 0;
            screen = 0;
            this.setActive(false);
            // Written after setActive(false), so 123 replaces the 18 or 15 chosen there.
            GameScreen.screenState = 123;
            CondorHeroMidlet.gameCanvas.leaveMenu(0);
      }
   }

   /**
    * Moves through the save list with wrap-around and keeps a five-row window. With 20 slots, up
    * from slot 0 wraps to 19 and sets scrollOffset to 19 - 5 + 1 = 15, showing 15..19; down from
    * slot 4 at offset 0 reaches 5, and 5 - 0 > 4 raises the offset to 1. Wrapping down to slot 0
    * resets the offset. With five or fewer slots the offset stays 0.
    */
   private void handleSaveKey(int key) {
      switch(key) {
         case 1:
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = GameScreen.slotDescs.length - 1;
            }

            if(GameScreen.slotDescs.length > 5) {
               if(this.selectedIndex < this.scrollOffset) {
                  --this.scrollOffset;
               }

               if(this.selectedIndex == GameScreen.slotDescs.length - 1) {
                  this.scrollOffset = this.selectedIndex - 5 + 1;
               }
            }
            break;
         case 2:
            ++this.selectedIndex;
            if(this.selectedIndex >= GameScreen.slotDescs.length) {
               this.selectedIndex = 0;
            }

            if(GameScreen.slotDescs.length > 5) {
               if(this.selectedIndex - this.scrollOffset > 4) {
                  ++this.scrollOffset;
               }

               if(this.selectedIndex == 0) {
                  this.scrollOffset = 0;
               }
            }
            break;
         case 3:
         case 4:
         default:
            break;
         case 5:
         case 6:
            this.confirmSlot();
            break;
         case 7:
            if(GameController.messageBox.visible) {
               GameController.messageBox.keyPressed(5);
            } else {
               screen = 5;
               this.selectedIndex = 0;
               this.scrollOffset = 0;
            }
      }

      // ImageUtil.scrollOffset is reset for every key this screen acts on, back and confirm
      // included.
      if(key == 1 || key == 2 || key == 6 || key == 5 || key == 7) {
         ImageUtil.scrollOffset = 0;
      }

   }

   /**
    * Return state 1 writes the selected slot and refreshes the summaries before reporting success,
    * or failure when the save could not be built (the slot then keeps its old save); states 2 and 6
    * close the menu.
    */
   public final void handleConfirmKey(int returnState) {
      switch(returnState) {
         case 1:
            boolean saved = CondorHeroMidlet.gameCanvas.saveToSlot(this.selectedIndex);
            // Summaries are reread after the write, so the list shows the new save.
            refreshSaveSlots();
            GameController.messageBox.show(saved ? (new StringBuffer()).append("存档成功：").append(GameScreen.saveTitle).toString() : "存档失败！", 2);
         default:
            break;
         case 2:
         case 6:
            this.setActive(false);
      }

   }

   /**
    * Does nothing while a message box is up. Loading starts the game only for a slot that has a
    * save, so confirming an empty slot is silently ignored; saving first asks a yes/no question in
    * a message box of kind 1.
    */
   private void confirmSlot() {
      if(!GameController.messageBox.visible) {
         if(this.loadMode) {
            if(GameScreen.hasSave(this.selectedIndex)) {
               CondorHeroMidlet.gameCanvas.beginGame(true, this.selectedIndex);
               // Closing runs after beginGame, so setActive(false) records returnState and
               // screenState once the loaded game is in place.
               this.setActive(false);
               screen = 0;
               this.selectedIndex = 0;
               this.scrollOffset = 0;
               this.cursor = 0;
               this.menuIndex = 0;
            }

         } else {
            GameController.messageBox.show((new StringBuffer()).append("是否存档：").append(GameScreen.saveTitle).append("？").toString(), 1);
         }
      }
   }

   /**
    * Volume moves in steps of 25 and wraps: 75 up gives 100, 100 up gives 0, and 0 down gives 100.
    * Confirm stores the value and back reloads the stored one, discarding the change; both return
    * to the system screen. resetPlayback runs after every key, including ignored ones.
    */
   private static void handleVolumeKey(int key) {
      int volume = GameController.music.getVolume();
      switch(key) {
         case 1:
         case 4:
            GameController.music.setVolume((byte)(volume + 25 > 100?0:volume + 25));
            break;
         case 2:
         case 3:
            GameController.music.setVolume((byte)(volume - 25 < 0?100:volume - 25));
            break;
         case 5:
         case 6:
            GameController.music.saveVolume();
            screen = 5;
            break;
         case 7:
            GameController.music.loadVolume();
            screen = 5;
      }

      GameController.music.resetPlayback();
   }

   /**
    * The help screen reacts only to back.
    */
   private static void handleBackKey(int keycode) {
      switch(keycode) {
         case 7:
            screen = 0;
      }

   }

   /**
    * Scrolls a four-row window over itemList. Down first moves the cursor; past the last row (3,
    * or length - 1 for short lists) the window scrolls and is clamped so scroll + cursor stays on
    * the last item. With six items the index goes 3, 4, 5, then stays at 5 because itemScroll is
    * clamped to 6 - 3 - 1 = 2.
    */
   private void handleItemKey(int key) {
      if(GameController.messageBox.visible) {
         GameController.messageBox.keyPressed(key);
      } else {
         switch(key) {
            case 1:
               --this.itemCursor;
               if(this.itemCursor < 0) {
                  this.itemCursor = 0;
                  --this.itemScroll;
                  if(this.itemScroll < 0) {
                     this.itemScroll = 0;
                  }
               }
               break;
            case 2:
               ++this.itemCursor;
               int last = 3;
               if(itemList != null) {
                  if(itemList.length < 4) {
                     last = itemList.length - 1;
                  }

                  if(this.itemCursor > last) {
                     this.itemCursor = last;
                     ++this.itemScroll;
                     if(this.itemScroll + this.itemCursor > itemList.length - 1) {
                        this.itemScroll = itemList.length - this.itemCursor - 1;
                     }
                  }
               }
               break;
            case 3:
            case 4:
            default:
               break;
            case 5:
            case 6:
               // Confirm acts only when the index lies inside the list; otherwise it returns
               // early, skipping the tooltip reset below.
               if(itemList != null && this.itemScroll + this.itemCursor <= itemList.length - 1) {
                  // Ids up to 63 are gear and ids from 88 up are quest items; only the range
                  // 64..87 can be used here, and the target choice is handed to the target menu.
                  if(itemList[this.itemScroll + this.itemCursor] <= 63) {
                     GameController.messageBox.show("武器装备无法在此使用！", 99);
                     break;
                  }

                  if(itemList[this.itemScroll + this.itemCursor] >= 88) {
                     GameController.messageBox.show("任务物品无法使用！", 99);
                     break;
                  }

                  // One name per party member, dead ones included, in party order.
                  targetNames = new String[GameScreen.party.size()];

                  for(int i = 0; i < GameScreen.party.size(); ++i) {
                     Actor actor = (Actor)GameScreen.party.elementAt(i);
                     targetNames[i] = actor.displayName;
                  }

                  GameController.targetMenu.open(targetNames);
                  break;
               }

               return;
            case 7:
               // Outside battle back returns to the ring; in battle it hands focus back to the
               // action menu and closes this menu, which sets screenState again through
               // setActive(false).
               if(GameScreen.battleState == 0) {
                  screen = 0;
               } else {
                  GameScreen.screenState = 15;
                  GameScreen.actionMenu.focus();
                  this.setActive(false);
                  screen = 0;
               }
         }

         // Every handled key except an out-of-range confirm drops the tooltip, so renderItemPanel
         // describes the newly highlighted item.
         this.tooltip = null;
      }
   }

   /**
    * Uses the same four-row window as the item list, over armCandidates. Confirm puts the
    * highlighted id into the current slot of the selected hero, rebuilds the candidates and
    * returns to slot view; back returns without changes and resets the window.
    */
   private void handleArmKey(int key) {
      switch(key) {
         case 1:
            --this.armCursor;
            if(this.armCursor < 0) {
               this.armCursor = 0;
               --this.armScroll;
               if(this.armScroll < 0) {
                  this.armScroll = 0;
               }
            }
            return;
         case 2:
            ++this.armCursor;
            int last = 3;
            if(this.armCandidates.size() < 4) {
               last = this.armCandidates.size() - 1;
            }

            if(this.armCursor > last) {
               this.armCursor = last;
               ++this.armScroll;
               if(this.armScroll + this.armCursor > this.armCandidates.size() - 1) {
                  this.armScroll = this.armCandidates.size() - this.armCursor - 1;
               }
            }
            return;
         case 3:
         case 4:
         default:
            return;
         case 5:
         case 6:
         case Canvas.KEY_NUM5:
            int roleId = ((Actor)GameScreen.party.elementAt(this.selectedHero)).kind;
            // The id already in the slot is passed along so its stats can be removed before the
            // new ones are added.
            equipItem(roleId, this.slotCursor, GameScreen.roleEquip[roleId][this.slotCursor], ((Integer)this.armCandidates.elementAt(this.armScroll + this.armCursor)).intValue());
            // Rebuilt after equipping because the recount in refreshArmCandidates changes which
            // items are free.
            this.refreshArmCandidates(this.slotCursor, roleId);
            this.armMode = !this.armMode;
            return;
         case 7:
            this.armMode = !this.armMode;
            this.armCursor = 0;
            this.armScroll = 0;
      }
   }

   /**
    * Up and down cycle through the three slots, left and right cycle through party members with
    * wrap-around; every change rebuilds armCandidates for the new slot and role, so the list is
    * ready when confirm switches to arm mode.
    */
   private void handleHeroKey(int key) {
      int roleId = ((Actor)GameScreen.party.elementAt(this.selectedHero)).kind;
      switch(key) {
         case 1:
            --this.slotCursor;
            if(this.slotCursor < 0) {
               this.slotCursor = 2;
            }

            this.refreshArmCandidates(this.slotCursor, roleId);
            break;
         case 2:
            ++this.slotCursor;
            if(this.slotCursor > 2) {
               this.slotCursor = 0;
            }

            this.refreshArmCandidates(this.slotCursor, roleId);
            break;
         case 3:
            --this.selectedHero;
            if(this.selectedHero < 0) {
               this.selectedHero = GameScreen.party.size() - 1;
            }

            int prevRoleId = ((Actor)GameScreen.party.elementAt(this.selectedHero)).kind;
            this.refreshArmCandidates(this.slotCursor, prevRoleId);
            break;
         case 4:
            ++this.selectedHero;
            if(this.selectedHero > GameScreen.party.size() - 1) {
               this.selectedHero = 0;
            }

            int nextRoleId = ((Actor)GameScreen.party.elementAt(this.selectedHero)).kind;
            this.refreshArmCandidates(this.slotCursor, nextRoleId);
            break;
         case 5:
         case 6:
         case Canvas.KEY_NUM5:
            this.armMode = !this.armMode;
            this.armCursor = 0;
            this.armScroll = 0;
            break;
         case 7:
            screen = 0;
         default:
            break;
      }

   }

   /**
    * In arm mode describes the highlighted candidate, returning and keeping the old popup when the
    * index is past the end; otherwise describes what is equipped in the highlighted slot. An empty
    * slot (-1) gives a one-space text, so the popup goes blank.
    */
   private void updateDescription() {
      String text;
      if(this.armMode) {
         if(this.armScroll + this.armCursor > this.armCandidates.size() - 1) {
            return;
         }

         text = describeItem((Integer)this.armCandidates.elementAt(this.armScroll + this.armCursor));
      } else {
         int roleId = ((Actor)GameScreen.party.elementAt(this.selectedHero)).kind;
         text = describeItem(GameScreen.roleEquip[roleId][this.slotCursor]);
      }

      if(text == null) {
         return;
      }

      this.popup = new ScrollingText(text, 144, 80);
   }

   /**
    * The handler is chosen from armMode before the key, and updateDescription runs afterwards, so
    * the description follows the mode the key left behind.
    */
   private void handleDetailKey(int key) {
      System.out.println((new StringBuffer()).append("bIsArmSelect = ").append(this.armMode).toString());
      if(this.armMode) {
         this.handleArmKey(key);
         this.updateDescription();
      } else {
         this.handleHeroKey(key);
         this.updateDescription();
      }

   }

   /**
    * Id -1 removes the old item's stats and empties the slot without a level check. Any other id
    * needs roleLevel at least the item's levelValues: a level 5 role and a level 8 item only show
    * a message and change nothing. Otherwise the old stats come off, the slot takes the new id and
    * its stats go on.
    */
   private static void equipItem(int roleId, int slot, int oldId, int newId) {
      System.out.println((new StringBuffer()).append("oldId=").append(oldId).append(" newId=").append(newId).toString());
      if(newId == -1) {
         GameScreen.applyEquipStats(roleId, oldId, -1);
         GameScreen.roleEquip[roleId][slot] = (byte)newId;
      } else {
         short requiredLevel = GameScreen.itemTable.levelValues[newId];
         if(GameScreen.roleLevel[roleId] < requiredLevel) {
            GameController.messageBox.show("等级不足无法装备", 99);
         } else {
            GameScreen.applyEquipStats(roleId, oldId, -1);
            GameScreen.roleEquip[roleId][slot] = (byte)newId;
            GameScreen.applyEquipStats(roleId, newId, 1);
            GameScreen.collectItemIds();
         }
      }
   }

   /**
    * With the sub-menu open, up and down wrap over subItems, confirm applies the skill and back
    * closes the sub-menu. Otherwise the skill list scrolls a three-row window: with five skills,
    * up from 0 wraps to 4 and sets scrollOffset to 4 - 3 + 1 = 2, showing skills 2..4. Left and
    * right change hero only when the party has more than one member.
    */
   private void handleSkillKey(int key) {
      if(this.subMenuOpen) {
         switch(key) {
            case 1:
               --this.subCursor;
               if(this.subCursor < 0) {
                  this.subCursor = this.subItems.length - 1;
               }

               return;
            case 2:
               ++this.subCursor;
               if(this.subCursor >= this.subItems.length) {
                  this.subCursor = 0;
               }

               return;
            case 5:
            case 6:
               this.applySkill();
               return;
            case 7:
               this.subMenuOpen = false;
               this.subCursor = 0;
               this.subItems = null;
            default:
               return;
         }
      } else {
         switch(key) {
            case 1:
               --this.cursor;
               if(this.cursor < 0) {
                  this.cursor = this.skillNames.length - 1;
               }

               if(this.skillNames.length > 3) {
                  if(this.cursor < this.scrollOffset) {
                     --this.scrollOffset;
                  }

                  if(this.cursor == this.skillNames.length - 1) {
                     this.scrollOffset = this.cursor - 3 + 1;
                  }
               }
               break;
            case 2:
               ++this.cursor;
               if(this.cursor >= this.skillNames.length) {
                  this.cursor = 0;
               }

               if(this.skillNames.length > 3) {
                  if(this.cursor - this.scrollOffset > 2) {
                     ++this.scrollOffset;
                  }

                  if(this.cursor == 0) {
                     this.scrollOffset = 0;
                  }
               }
               break;
            case 3:
               if(GameScreen.party.size() > 1) {
                  --this.selectedHero;
                  if(this.selectedHero < 0) {
                     this.selectedHero = GameScreen.party.size() - 1;
                  }

                  this.cursor = 0;
                  this.scrollOffset = 0;
                  this.skillNames = getSkillNames(this.selectedHero);
               }
               break;
            case 4:
               if(GameScreen.party.size() > 1) {
                  ++this.selectedHero;
                  if(this.selectedHero >= GameScreen.party.size()) {
                     this.selectedHero = 0;
                  }

                  this.cursor = 0;
                  this.scrollOffset = 0;
                  this.skillNames = getSkillNames(this.selectedHero);
               }
               break;
            case 5:
            case 6:
               this.useSkill();
               break;
            case 7:
               this.selectedHero = 0;
               this.cursor = 0;
               this.scrollOffset = 0;
               screen = 0;
         }

         // Navigation and back mark the tip text for replacement; confirm leaves it as is.
         if(key == 1 || key == 2 || key == 3 || key == 4 || key == 7) {
            ImageUtil.scrollOffset = 0;
            this.skillDescDirty = true;
         }

      }
   }

   /**
    * The status screen only changes hero and goes back; it also resets the skill cursor and list,
    * which share selectedHero.
    */
   private void handleAttrKey(int keycode) {
      switch(keycode) {
         case 3:
            if(GameScreen.party.size() > 1) {
               --this.selectedHero;
               if(this.selectedHero < 0) {
                  this.selectedHero = GameScreen.party.size() - 1;
               }

               this.cursor = 0;
               this.scrollOffset = 0;
               this.skillNames = getSkillNames(this.selectedHero);
            }
            break;
         case 4:
            if(GameScreen.party.size() > 1) {
               ++this.selectedHero;
               if(this.selectedHero >= GameScreen.party.size()) {
                  this.selectedHero = 0;
               }

               this.cursor = 0;
               this.scrollOffset = 0;
               this.skillNames = getSkillNames(this.selectedHero);
            }
            break;
         case 7:
            this.selectedHero = 0;
            this.cursor = 0;
            this.scrollOffset = 0;
            screen = 0;
      }

   }

   /**
    * Checks in order: a dead caster, a skill with target type 0 (battle only) and MP below the
    * skill's cost each stop with a message. Type 1 with scope 2 offers a single "use" entry, other
    * type 1 skills list living members, and type 2 lists dead members or reports that none need
    * reviving. MP is not spent here but in applySkill; other target types do nothing.
    */
   private void useSkill() {
      this.casterRoleId = ((Actor)GameScreen.party.elementAt(this.selectedHero)).kind;
      if(((Actor)GameScreen.party.elementAt(this.selectedHero)).dead) {
         GameController.messageBox.show("角色死亡，无法使用技能！", 99);
      } else if(GameScreen.skillTable.targetTypes[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]] == 0) {
         GameController.messageBox.show("该技能只能在战斗场景中使用!", 99);
      } else if(GameScreen.roleMp[this.casterRoleId] < GameScreen.skillTable.mpCosts[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]]) {
         GameController.messageBox.show("魔法不足！", 99);
      } else {
         if(GameScreen.skillTable.targetTypes[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]] == 1) {
            // Type 1 skills with scope 2 affect every living party member, so the sub-menu offers a
            // single "use" entry instead of names.
            if(GameScreen.skillTable.scopes[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]] == 2) {
               this.subItems = new String[1];
               this.subItems[0] = "使用";
               this.subMenuOpen = true;
            } else {
               Vector targets = new Vector();

               int i;
               for(i = 0; i < GameScreen.party.size(); ++i) {
                  if(!((Actor)GameScreen.party.elementAt(i)).dead) {
                     targets.addElement(((Actor)GameScreen.party.elementAt(i)).displayName);
                  }
               }

               this.subItems = new String[targets.size()];

               for(i = 0; i < targets.size(); ++i) {
                  this.subItems[i] = (String)targets.elementAt(i);
               }

               this.subMenuOpen = true;
            }
         } else if(GameScreen.skillTable.targetTypes[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]] == 2) {
            Vector deadHeroes = new Vector();

            int i;
            for(i = 0; i < GameScreen.party.size(); ++i) {
               if(((Actor)GameScreen.party.elementAt(i)).dead) {
                  deadHeroes.addElement(((Actor)GameScreen.party.elementAt(i)).displayName);
               }
            }

            if(deadHeroes.size() <= 0) {
               GameController.messageBox.show("当前无需使用复活技能", 99);
            } else {
               this.subItems = new String[deadHeroes.size()];

               for(i = 0; i < deadHeroes.size(); ++i) {
                  this.subItems[i] = (String)deadHeroes.elementAt(i);
               }

               this.subMenuOpen = true;
            }
         }

      }
   }

   /**
    * Finds the target by comparing the chosen name with each party member's displayName and takes
    * the first match. Type 2 revives with 15 percent of max HP in integer arithmetic: max 250
    * gives 250 * 15 / 100 = 37. Type 1 adds the skill's power capped at max: HP 80, max 100, power
    * 30 ends at 100; scope 2 does this for every living member. The skill id still comes from
    * cursor, which the sub-menu keys leave untouched.
    */
   private void applySkill() {
      if(GameScreen.skillTable.targetTypes[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]] == 2) {
         for(int i = 0; i < GameScreen.party.size(); ++i) {
            if(this.subItems[this.subCursor].equals(((Actor)GameScreen.party.elementAt(i)).displayName)) {
               int roleId = ((Actor)GameScreen.party.elementAt(i)).kind;
               GameScreen.roleHp[roleId] = GameScreen.roleMaxHp[roleId] * 15 / 100;
               ((Actor)GameScreen.party.elementAt(i)).dead = false;
               break;
            }
         }
      } else if(GameScreen.skillTable.targetTypes[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]] == 1) {
         int roleId;
         if(GameScreen.skillTable.scopes[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]] != 2) {
            for(int i = 0; i < GameScreen.party.size(); ++i) {
               if(this.subItems[this.subCursor].equals(((Actor)GameScreen.party.elementAt(i)).displayName)) {
                  roleId = ((Actor)GameScreen.party.elementAt(i)).kind;
                  if(!((Actor)GameScreen.party.elementAt(i)).dead) {
                     GameScreen.roleHp[roleId] += GameScreen.skillTable.powers[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]];
                     if(GameScreen.roleHp[roleId] > GameScreen.roleMaxHp[roleId]) {
                        GameScreen.roleHp[roleId] = GameScreen.roleMaxHp[roleId];
                     }
                  }
                  break;
               }
            }
         } else {
            for(int i = 0; i < GameScreen.party.size(); ++i) {
               roleId = ((Actor)GameScreen.party.elementAt(i)).kind;
               if(!((Actor)GameScreen.party.elementAt(i)).dead) {
                  GameScreen.roleHp[roleId] += GameScreen.skillTable.powers[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]];
                  if(GameScreen.roleHp[roleId] > GameScreen.roleMaxHp[roleId]) {
                     GameScreen.roleHp[roleId] = GameScreen.roleMaxHp[roleId];
                  }
               }
            }
         }
      }

      // MP is deducted for either target type, after the effect, and the sub-menu is closed before
      // the result message is shown.
      GameScreen.roleMp[this.casterRoleId] -= GameScreen.skillTable.mpCosts[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]];
      this.subMenuOpen = false;
      this.subCursor = 0;
      this.subItems = null;
      GameController.messageBox.show((new StringBuffer()).append("使用技能：").append(GameScreen.skillTable.names[GameScreen.roleSkillSlots[this.casterRoleId][this.cursor]]).toString(), 99);
   }

   /**
    * The help screen shows the first info text laid out in a 180 by 260 area.
    */
   private void openHelp() {
      this.popup = new ScrollingText(GameText.infoTexts[0], 180, 260);
   }

   /**
    * State 0 draws the ring, the system panel and gold, then cuts the 59 by 19 strip for the
    * cursor row out of selectIcon and draws it at y = 121 + 16 * cursor; for cursor 2 the strip
    * starts at source y 38 and is drawn at y 153. Only the length of pauseMenuLabels is used here.
    * State 1 draws a full-screen question with the two soft-key labels in the bottom corners
    * (anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM).
    */
   private void renderSystemMenu(Graphics g) {
      switch(this.menuState) {
         case 0:
            this.renderMenuBackground(g);
            this.bgPanel.draw(g, 120, 160);
            this.bgPanel.update();
            ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.gold).append("").toString(), 70, 239);
            int length = GameScreen.pauseMenuLabels.length;

            for(int i = 0; i < length; ++i) {
               g.setColor(0);
               if(i == this.cursor) {
                  ImageUtil.drawClippedRotated(g, this.selectIcon, 0, 19 * i, 59, 19, 0, 92, 66 + 16 * i + 55);
               }
            }

            return;
         case 1:
            BoxPainter.drawSelectedBox(g, 0, 0, 240, 320);
            g.setColor(0);
            g.drawString("您确定回到主菜单吗", 120, 150, 17);
            g.setColor(16771940);
            g.drawString("确定", 0, 320, 36);
            g.drawString("返回", 240, 320, 40);
         default:
      }
   }

   /**
    * Needs popup set by openHelp, which openMenuItem calls before switching to screen 4; the back
    * label is inset 16 pixels from the bottom-right corner.
    */
   private void renderHelp(Graphics g) {
      g.setColor(13536569);
      g.fillRect(0, 0, 240, 320);
      this.popup.paint(g, 20, 20, 16777215);
      g.setColor(16771940);
      g.drawString("返回", 240 - GameText.font.stringWidth("返回") - 16, 320 - GameText.font.getHeight() - 16, 20);
   }

   /**
    * Rereads the summary of each of the twenty slots, 0 through 19.
    */
   private static void refreshSaveSlots() {
      for(int i = 0; i < 20; ++i) {
         CondorHeroMidlet.gameCanvas.readSaveSummary(i);
      }

   }

   /**
    * Draws five entries of slotDescs from scrollOffset, horizontally centered at x 120 (anchor 17
    * is HCENTER|TOP), one font height apart; slotDescs therefore needs at least scrollOffset + 5
    * entries.
    */
   private void renderSaveList(Graphics g) {
      BoxPainter.drawSelectedBox(g, 0, 0, 240, 320);

      for(int i = 0; i < 5; ++i) {
         g.setColor(0);
         if(i + this.scrollOffset == this.selectedIndex) {
            g.setColor(16711935);
         }

         g.drawString(GameScreen.slotDescs[i + this.scrollOffset], 120, 80 + i * GameText.fontHeight, 17);
      }

      g.setColor(16771940);
      g.drawString("确定", 5, 315, 36);
      g.drawString("返回", 235, 315, 40);
   }

   /**
    * Subtraction binds tighter than the shift, so y is (320 - fontHeight) / 2; a font height of 16
    * gives 152.
    */
   private static void renderVolume(Graphics g) {
      BoxPainter.drawSelectedBox(g, 0, 0, 240, 320);
      g.setColor(0);
      g.drawString((new StringBuffer()).append("音量：").append(GameController.music.getVolume()).toString(), 120, 320 - GameText.fontHeight >> 1, 17);
   }

   /**
    * Builds the name, then the description and the level requirement on its own line. A nonzero
    * free count adds a multiplication sign, the count and a line break after the name, as in
    * name×3; with a count of zero the name runs straight into the description. An id of -1 returns
    * a single space.
    */
   private static String describeItem(int itemId) {
      if(itemId == -1) {
         return " ";
      }

      StringBuffer buffer = new StringBuffer();
      int count = GameScreen.freeItemCounts[itemId];
      if(count == 0) {
         buffer.append(GameScreen.itemTable.names[itemId]);
      } else {
         buffer.append((new StringBuffer()).append(GameScreen.itemTable.names[itemId]).append("×").append(count).append("\n").toString());
      }

      buffer.append((new StringBuffer()).append(GameScreen.itemTable.descriptions[itemId]).append("\n").toString());
      buffer.append((new StringBuffer()).append("等级需求：").append(GameScreen.itemTable.levelValues[itemId]).toString());
      return buffer.toString();
   }

   /**
    * Draws up to four item names from itemScroll, with the cursor row in a different color, then
    * the tooltip below the list; the tooltip is built only when null, so it is kept until a key
    * clears it.
    */
   private void renderItemPanel(Graphics g) {
      this.renderMenuBackground(g);
      this.equipPanel.draw(g, 120, 160);
      this.equipPanel.update();
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.gold).append("").toString(), 70, 239);
      if(itemList != null) {
         // Draws up to four rows starting from itemScroll.
         for(int i = 0; i < 4 && i < itemList.length; ++i) {
            g.setColor(0);
            if(this.itemCursor == i) {
               g.setColor(16777215);
            }

            g.drawString(GameScreen.itemTable.names[itemList[this.itemScroll + i]], 44, 81 + (i + 1) * GameText.fontHeight, 20);
         }
      }

      if(itemList != null && this.itemScroll + this.itemCursor < itemList.length && itemList[this.itemScroll + this.itemCursor] != -1) {
         if(this.tooltip == null) {
            this.tooltip = new ScrollingText(describeItem(itemList[this.itemScroll + this.itemCursor]), 150, 50);
         }

         this.tooltip.paint(g, 44, 86 + 5 * GameText.fontHeight, 0);
      }

   }

   /**
    * Draws up to four candidates from armScroll and stops at the -1 entry, drawn as the "remove"
    * label. Because handleArmKey keeps armScroll + armCursor within the Vector and -1 is the last
    * element, the loop reaches -1 before running past the end when fewer than four entries remain.
    */
   private void renderArmList(Graphics g) {
      g.setColor(16777215);
      g.drawString("可装备列表", 120, 10, 17);
      System.out.println((new StringBuffer()).append("armCanUsed len = ").append(this.armCandidates.size()).toString());

      for(int i = 0; i < 4; ++i) {
         g.setColor(16777215);
         if(i == this.armCursor) {
            g.setColor(65535);
         }

         int itemId = ((Integer)this.armCandidates.elementAt(this.armScroll + i)).intValue();
         if(itemId == -1) {
            g.drawString("卸下", 120, 18 + (i + 1) * GameText.fontHeight, 17);
            break;
         }

         g.drawString(GameScreen.itemTable.names[itemId], 120, 18 + (i + 1) * GameText.fontHeight, 17);
      }

      this.popup.paint(g, 48, 53 + 5 * GameText.fontHeight, 16777215);
      g.setColor(16771940);
      g.drawString("确定", 5, 315, 36);
      g.drawString("返回", 235, 315, 40);
   }

   /**
    * The full-screen box is drawn first; the slot view then paints the ring background over it,
    * while the candidate list is drawn directly on the box.
    */
   private void renderDetail(Graphics g) {
      BoxPainter.drawSelectedBox(g, 0, 0, 240, 320);
      if(this.armMode) {
         this.renderArmList(g);
      } else {
         this.renderHeroEquip(g);
      }
   }

   /**
    * Shows the selected hero's name, three slot rows and stats at fixed positions. A slot id
    * outside the item name table, such as -1, is shown with the empty label. The big face is the
    * 45 by 46 cell at column selectedHero of faceSheet; the highlight box sits at x = 98 + 22 *
    * selectedHero and each small face at x = 99 + 22 * i, so hero 1 gets a box at 120 behind a
    * face at 121.
    */
   private void renderHeroEquip(Graphics g) {
      this.renderMenuBackground(g);
      this.armPanel.draw(g, 120, 160);
      this.armPanel.update();
      g.setColor(16777215);
      g.drawString(((Actor)GameScreen.party.elementAt(this.selectedHero)).displayName, 52, 138, 20);
      int roleId = ((Actor)GameScreen.party.elementAt(this.selectedHero)).kind;
      int length = slotNames.length;

      for(int i = 0; i < length; ++i) {
         g.setColor(16776960);
         if(i == this.slotCursor) {
            g.setColor(16777215);
         }

         String itemName = "空";
         if(GameScreen.roleEquip[roleId][i] >= 0 && GameScreen.roleEquip[roleId][i] < GameScreen.itemTable.names.length) {
            itemName = GameScreen.itemTable.names[GameScreen.roleEquip[roleId][i]];
         }

         g.drawString((new StringBuffer()).append(slotNames[i]).append(" : ").append(itemName).toString(), 120, 161 + (i + 1) * GameText.fontHeight, 20);
      }

      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleLevel[roleId] / 3).append("").toString(), 92, 222);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleLevel[roleId]).append("").toString(), 157, 101);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleHp[roleId]).append("/").append(GameScreen.roleMaxHp[roleId]).toString(), 131, 128);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleMp[roleId]).append("/").append(GameScreen.roleMaxMp[roleId]).toString(), 131, 143);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleSpeed[roleId]).append("").toString(), 92, 173);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleDefense[roleId]).append("").toString(), 92, 190);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleAttack[roleId]).append("").toString(), 92, 206);
      // Shows experience minus roleLevelExp over the upgrade cost.
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleExp[roleId] - GameScreen.roleLevelExp[roleId]).append("/").append(GameScreen.expToNextLevel(roleId)).toString(), 131, 114);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.gold).append("").toString(), 70, 239);
      ImageUtil.drawClippedRotated(g, this.faceSheet, this.selectedHero * 45, 0, 45, 46, 0, 47, 92);
      g.setColor(15983279);
      g.fillRect(32 + this.selectedHero * 22 + 66, 72, 20, 22);

      for(int i = 0; i < GameScreen.party.size(); ++i) {
         ImageUtil.drawClippedRotated(g, this.faceImage, i * 18, 0, 18, 20, 0, i * 22 + 32 + 67, 73);
      }

   }

   /**
    * Shows the same stats as the equipment view, using the status animation and other positions,
    * without slot rows.
    */
   private void renderStatusPanel(Graphics g) {
      this.renderMenuBackground(g);
      this.statusPanel.draw(g, 120, 160);
      this.statusPanel.update();
      g.setColor(16777215);
      g.drawString(((Actor)GameScreen.party.elementAt(this.selectedHero)).displayName, 52, 138, 20);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.gold).append("").toString(), 70, 239);
      int roleId = ((Actor)GameScreen.party.elementAt(this.selectedHero)).kind;
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleLevel[roleId] / 3).append("").toString(), 167, 211);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleLevel[roleId]).append("").toString(), 157, 101);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleHp[roleId]).append("/").append(GameScreen.roleMaxHp[roleId]).toString(), 131, 128);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleMp[roleId]).append("/").append(GameScreen.roleMaxMp[roleId]).toString(), 131, 142);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleSpeed[roleId]).append("").toString(), 87, 175);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleDefense[roleId]).append("").toString(), 162, 175);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleAttack[roleId]).append("").toString(), 87, 212);
      ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.roleExp[roleId] - GameScreen.roleLevelExp[roleId]).append("/").append(GameScreen.expToNextLevel(roleId)).toString(), 131, 114);
      ImageUtil.drawClippedRotated(g, this.faceSheet, this.selectedHero * 45, 0, 45, 46, 0, 47, 92);
      g.setColor(15983279);
      g.fillRect(32 + this.selectedHero * 22 + 66, 72, 20, 22);

      for(int i = 0; i < GameScreen.party.size(); ++i) {
         ImageUtil.drawClippedRotated(g, this.faceImage, i * 18, 0, 18, 20, 0, 67 + i * 22 + 32, 73);
      }

   }

   /**
    * Recounts items first so freeItemCounts is current, then keeps each id from 0 to 50 that is
    * owned, matches the slot in typeValues and fits the role (roleValues equal to the role or 9).
    * The -1 entry is added last, so the list is never empty and removal is always offered.
    */
   private void refreshArmCandidates(int slot, int role) {
      this.armCandidates = new Vector();
      GameScreen.recountItems();

      for(int i = 0; i < 51; ++i) {
         // owned items for this slot that fit this role (9 fits every role)
         if(GameScreen.freeItemCounts[i] > 0 && GameScreen.itemTable.typeValues[i] == slot && (GameScreen.itemTable.roleValues[i] == role || GameScreen.itemTable.roleValues[i] == 9)) {
            this.armCandidates.addElement(new Integer(i));
         }
      }

      this.armCandidates.addElement(new Integer(-1));
   }

   /**
    * Each ring icon is a 30 by 30 cell at x = 30 * index of gmenu: the highlighted entry uses the
    * row at y 0 with menuLabelOn, the others the row at y 30 with menuLabelOff. Labels are 25 by
    * 13 cells at y = 13 * index; for menuIndex 3 the icon is cut at x 90 and the label at y 39.
    */
   private void renderMenuBackground(Graphics g) {
      CondorHeroMidlet.gameCanvas.paintFrame(g);
      CondorHeroMidlet.gameCanvas.paintFrame(g);
      ImageUtil.drawBackground(g, 0, 0, 240, 320);
      int count = this.menuLabels.length;

      for(int i = 0; i < count; ++i) {
         if(i == this.menuIndex) {
            ImageUtil.drawRegion(g, this.menuIcons, i * 30, 0, 30, 30, 0, this.menuIconPos[i][this.xColumn], this.menuIconPos[i][this.yRow], 17);
            ImageUtil.drawRegion(g, this.menuLabelOn, 0, 13 * i, 25, 13, 0, this.menuTextPos[i][this.xColumn], this.menuTextPos[i][this.yRow], 17);
         } else {
            ImageUtil.drawRegion(g, this.menuIcons, i * 30, 30, 30, 30, 0, this.menuIconPos[i][this.xColumn], this.menuIconPos[i][this.yRow], 17);
            ImageUtil.drawRegion(g, this.menuLabelOff, 0, 13 * i, 25, 13, 0, this.menuTextPos[i][this.xColumn], this.menuTextPos[i][this.yRow], 17);
         }
      }

      // The confirm label is hidden while a dialog is open; the back label is always drawn.
      if(!GameText.dialogOpen) {
         ImageUtil.drawOutlinedString(g, "确定", 3, 320 - GameText.font.getHeight(), 16777215, 0, 20);
      }

      ImageUtil.drawOutlinedString(g, "返回", 240 - GameText.font.stringWidth("返回") - 3, 320 - GameText.font.getHeight() - 3, 16777215, 0, 20);
   }

   /**
    * Rebuilds skillNames from selectedHero on every frame and draws three rows from scrollOffset,
    * with a highlight bar sized to the text width in the small system font. The tip is created
    * once and afterwards replaced only when skillDescDirty is set. If the hero has no skills only
    * the ring and panel are drawn.
    */
   private void renderSkillPanel(Graphics g) {
      this.renderMenuBackground(g);
      this.skillPanel.draw(g, 120, 160);
      this.skillPanel.update();
      g.setColor(16777215);
      g.drawString(((Actor)GameScreen.party.elementAt(this.selectedHero)).displayName, 52, 138, 20);
      int roleId = ((Actor)GameScreen.party.elementAt(this.selectedHero)).kind;
      this.skillNames = getSkillNames(this.selectedHero);
      if(this.skillNames != null) {
         Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

         for(int i = 0; i < 3; ++i) {
            if(i < this.skillNames.length) {
               if(i + this.scrollOffset == this.cursor) {
                  g.setColor(16777215);
                  g.fillRect(102, 81 + GameText.fontHeight * (i + 1), font.stringWidth(this.skillNames[i + this.scrollOffset]), 15);
               }

               g.setColor(0);
               g.drawString(this.skillNames[i + this.scrollOffset], 102, 81 + GameText.fontHeight * (i + 1), 20);
            }
         }

         if(this.skillDesc == null) {
            this.skillDesc = new ScrollingText(GameScreen.skillTable.tips[GameScreen.roleSkillSlots[roleId][this.cursor]], 160, 40);
         } else if(this.skillDescDirty) {
            this.skillDesc.setText(GameScreen.skillTable.tips[GameScreen.roleSkillSlots[roleId][this.cursor]], 160, 40);
            this.skillDescDirty = false;
         }

         this.skillDesc.paint(g, 45, 96 + GameText.fontHeight * 4, 0);
         // Restores the full-screen clip before the sub-menu, gold and faces are drawn.
         g.setClip(0, 0, 240, 320);
         if(this.subMenuOpen) {
            this.renderSubMenu(g);
         }

         ImageUtil.drawDigitSprites(g, this.numberImage, (new StringBuffer()).append(GameScreen.gold).append("").toString(), 70, 239);
         ImageUtil.drawClippedRotated(g, this.faceSheet, this.selectedHero * 45, 0, 45, 46, 0, 47, 92);
         g.setColor(15983279);
         g.fillRect(32 + this.selectedHero * 22 + 66, 72, 20, 22);

         for(int i = 0; i < GameScreen.party.size(); ++i) {
            ImageUtil.drawClippedRotated(g, this.faceImage, i * 18, 0, 18, 20, 0, 67 + i * 22 + 32, 73);
         }

      }
   }

   /**
    * Centers the entries vertically: with a font height of 16 each row is 21 pixels, and three
    * entries start at (320 - 63) / 2 = 128. The box is always 160 by 120 at (40, 100), whatever
    * the count, and the cursor row gets an outline.
    */
   private void renderSubMenu(Graphics g) {
      int count = this.subItems.length;
      int height = 5 + GameText.fontHeight;
      int startY = 320 - count * height >>> 1;
      BoxPainter.drawSelectedBox(g, 40, 100, 160, 120);

      for(int i = 0; i < count; ++i) {
         g.setColor(16777215);
         g.drawString(this.subItems[i], 120, startY + i * height, Graphics.HCENTER | Graphics.TOP);

         if(this.subCursor == i) {
            g.setColor(0xf8ffcf);
            g.drawRect(50, startY + i * height - 2, 138, GameText.fontHeight + 2);
         }
      }
   }

   /**
    * Returns one name per skill slot up to and including roleLastSkillSlot, which is the last filled
    * index rather than a count: a value of 2 gives three names, and a negative value gives null.
    */
   private static String[] getSkillNames(int heroIndex) {
      int roleId = ((Actor)GameScreen.party.elementAt(heroIndex)).kind;
      byte lastSkill = GameScreen.roleLastSkillSlot[roleId];
      String[] names = null;
      if(lastSkill >= 0) {
         names = new String[lastSkill + 1];

         for(int i = 0; i < lastSkill + 1; ++i) {
            // Names come through roleSkillSlots, so slot i of the role maps to a skill id in
            // skillTable.
            names[i] = GameScreen.skillTable.names[GameScreen.roleSkillSlots[roleId][i]];
         }
      }

      return names;
   }

   /**
    * Up and down wrap over the six ring entries (up from 0 goes to 5), confirm opens the
    * highlighted entry, back resets the ring and closes the menu; left and right are ignored.
    */
   private void handleMainMenuKey(int keycode) {
      switch(keycode) {
         case 1:
            --this.menuIndex;
            if(this.menuIndex < 0) {
               this.menuIndex = this.menuCount - 1;
            }

            return;
         case 2:
            ++this.menuIndex;
            if(this.menuIndex > this.menuCount - 1) {
               this.menuIndex = 0;
               return;
            }
            break;
         case 5:
         case 6:
            this.openMenuItem();
            return;
         case 7:
            this.menuIndex = 0;
            this.setActive(false);
            return;
      }

   }

   /**
    * Maps ring entries to screens: 0 to 1, 1 to 7, 2 to 2, 3 to 3, 4 to 4, 5 to 5. Skills and
    * status start at hero 0, items start at the top of a rebuilt list, and help loads its text.
    */
   private void openMenuItem() {
      switch(this.menuIndex) {
         case 0:
            screen = 1;
            this.selectedHero = 0;
            break;
         case 1:
            screen = 7;
            this.selectedHero = 0;
            break;
         case 2:
            screen = 2;
            // The equipment screen opens in slot view; candidates and the description are prepared
            // with index 0 for both slot and role before any key is pressed.
            this.armMode = false;
            this.selectedHero = 0;
            this.slotCursor = 0;
            this.refreshArmCandidates(this.slotCursor, this.selectedHero);
            String text = describeItem(GameScreen.roleEquip[this.selectedHero][this.slotCursor]);
            this.armCursor = 0;
            this.popup = new ScrollingText(text, 144, 80);
            break;
         case 3:
            screen = 3;
            this.itemScroll = 0;
            this.itemCursor = 0;
            this.refreshItemList();
            break;
         case 4:
            screen = 4;
            this.openHelp();
            break;
         case 5:
            screen = 5;
      }

   }

   /**
    * Activating reloads every image and panel; deactivating resets the navigation and returns to
    * state 18 when battleState is 0, otherwise to 15, saving the old state as returnState.
    */
   public final void setActive(boolean active) {
      this.active = active;
      if(this.active) {
         initAssets();
      } else {
         screen = 0;
         this.cursor = 0;
         this.selectedIndex = 0;
         this.scrollOffset = 0;
         // Both branches keep the state in force before closing in returnState; only the state
         // switched to differs.
         if(GameScreen.battleState == 0) {
            GameScreen.returnState = GameScreen.screenState;
            GameScreen.screenState = 18;
         } else {
            GameScreen.returnState = GameScreen.screenState;
            GameScreen.screenState = 15;
         }

      }
   }
}
