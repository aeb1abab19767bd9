/*
 * DataMaker writes the placeholder data the game loads: packs, tables, scripts, maps, animations,
 * flat-colour PNGs and silent MIDI files. Every value is written from plain constants in this file.
 * It runs at generate-resources as
 *   java src/data/DataMaker.java <output folder>
 * (JDK single-file source launch; the output folder defaults to target/classes).
 *
 * Byte formats (as the game code reads them):
 *   pack (.pak)      big-endian: int count, then per entry UTF name, int length, bytes (stored plain)
 *   tables (.tbd)    big-endian: int count, then per row short id, UTF name, shorts, UTF strings
 *   script (.s)      a run of writeUTF strings, one command per string, first char = opcode
 *   map              big-endian: TileMap.loadData (layer 0, column-major cells, cell script table;
 *                    one layer-1 map of objects for the tests)
 *   animation        little-endian: SpriteAnimation (.dat / frame file / part file / PNG)
 *   UI sheet (.anu2) big-endian: SpriteSheet.load
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class DataMaker {

    /**
     * Set once by main; file() depends on it.
     */
    private static Path out;

    public static void main(String[] args) throws IOException {
        // This is set before any AWT class is touched (BufferedImage and ImageIO in Images.write)
        // so the images can be made without a display.
        System.setProperty("java.awt.headless", "true");
        out = Paths.get(args.length > 0 ? args[0] : "target/classes");
        Files.createDirectories(out);
        Images.write();
        Animations.write();
        UiSheet.write();
        Music.write();
        Tables.write();
        Scripts.write();   // after Tables: the scripts use the role names and ids
        System.out.println("DataMaker: placeholder data written to " + out.toAbsolutePath());
    }

    /** Writes one file below the output folder; name starts with "/". */
    static void file(String name, byte[] data) throws IOException {
        // The leading "/" is cut before resolve. Resolving an absolute path would replace the
        // output folder instead of going below it.
        Path p = out.resolve(name.substring(1));
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** Big-endian output (DataOutputStream) that hands back its bytes. */
    static final class Bin {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(bytes);

        /**
         * writeByte keeps the low 8 bits and writeShort the low 16, so out-of-range values wrap
         * instead of failing.
         */
        Bin i8(int v) throws IOException { data.writeByte(v); return this; }
        Bin i16(int v) throws IOException { data.writeShort(v); return this; }
        Bin i32(int v) throws IOException { data.writeInt(v); return this; }
        /**
         * writeUTF puts a two-byte length before modified UTF-8 and throws if the encoding passes
         * 65535 bytes.
         */
        Bin utf(String s) throws IOException { data.writeUTF(s); return this; }
        Bin raw(byte[] b) throws IOException { data.write(b); return this; }
        byte[] bytes() { return bytes.toByteArray(); }
    }

    /** Little-endian output for SpriteAnimation files. */
    static final class LittleBin {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /**
         * Low byte first. Only the low 16 bits are kept, so -8 is written as F8 FF.
         */
        LittleBin i16(int v) { bytes.write(v & 0xFF); bytes.write((v >> 8) & 0xFF); return this; }

        LittleBin str(String s) {
            // Standard UTF-8 with a 16-bit little-endian byte count, unlike writeUTF's modified
            // UTF-8. A string over 65535 bytes would get a wrapped length.
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            i16(b.length);
            bytes.write(b, 0, b.length);
            return this;
        }

        /** Row count, then per row its length and values. */
        LittleBin table(int[][] rows) {
            i16(rows.length);
            for (int[] row : rows) {
                i16(row.length);
                for (int v : row) {
                    i16(v);
                }
            }
            return this;
        }

        byte[] bytes() { return bytes.toByteArray(); }
    }

    /** A pack: entries in insertion order. */
    static byte[] pack(Map<String, byte[]> entries) throws IOException {
        // Entries come out in the map's iteration order, so callers pass a LinkedHashMap to fix
        // the order in the pack.
        Bin b = new Bin().i32(entries.size());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            b.utf(e.getKey()).i32(e.getValue().length).raw(e.getValue());
        }
        return b.bytes();
    }

    // ------------------------------------------------------------------------------------------
    // Images
    // ------------------------------------------------------------------------------------------

    static final class Images {
        /** A w x h PNG of one colour (0xAARRGGBB). */
        static byte[] flat(int w, int h, int argb) throws IOException {
            return strip(w, h, new int[] {argb});
        }

        /** A horizontal strip of w x h frames, each one flat colour. */
        static byte[] strip(int w, int h, int[] argb) throws IOException {
            // Frame f fills x from f * w to f * w + w - 1. Four 16 px tile frames make a 64 x 16
            // strip.
            BufferedImage img = new BufferedImage(w * argb.length, h, BufferedImage.TYPE_INT_ARGB);
            for (int f = 0; f < argb.length; f++) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        img.setRGB(f * w + x, y, argb[f]);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return png.toByteArray();
        }

        static void write() throws IOException {
            // splash (SplashScreen) and title (GameScreen.loadMainMenu)
            file("/logo/last.png", flat(16, 16, 0xFF000000));
            int[] logoColours = {0xFFB03030, 0xFFB07030, 0xFFB0B030, 0xFF30B030, 0xFF3070B0, 0xFF7030B0};
            // Writes logo0.png to logo5.png; the count must match logoColours.
            for (int i = 0; i < 6; i++) {
                file("/logo/logo" + i + ".png", flat(32, 32, logoColours[i]));
            }
            file("/logo/logo51.png", flat(32, 32, 0xFF808080));
            file("/logo/logo52.png", flat(32, 32, 0xFF606060));
            file("/logo/gamelogo.png", flat(160, 60, 0xFF7A2020));
            file("/logo/soundAsk.png", flat(200, 40, 0xFF303030));
            file("/logo/tigerbg.png", flat(240, 320, 0xFF202020));
            file("/main/zhujiemian.png", flat(240, 320, 0xFF283848));
            file("/main/menu.png", flat(80, 22 * 7, 0xFF605030));      // 7 rows of 80x22
            file("/main/arrow.png", flat(14, 17, 0xFFE0C040));
            file("/main/itembg.png", flat(240, 42, 0xFF403020));
            file("/main/fa.png", flat(12, 10, 0xFFFFE040));             // battle target pointer
            // CharacterMenu
            file("/main/gmenu.png", flat(30 * 6, 30 * 2, 0xFF506070));  // 6 icons, selected / normal rows
            file("/LiBai_UI/num0.png", flat(7 * 11, 9, 0xFFFFFFFF));    // digits 0-9 and '/', 7x9 each
            file("/LiBai_UI/system_face.png", flat(45 * 4, 46, 0xFFC09070));
            file("/LiBai_UI/face3.png", flat(18 * 4, 20, 0xFFC09070));
            file("/LiBai_UI/menu_zi_01.png", flat(25, 13 * 6, 0xFFFFE080));
            file("/LiBai_UI/menu_zi_02.png", flat(25, 13 * 6, 0xFF908060));
            file("/LiBai_UI/zi2.png", flat(59, 19 * 5, 0xFF805020));
            // The panel size comes from UiSheet so the image matches the rectangle and offsets in
            // the sheet.
            file("/LiBai_UI/" + UiSheet.PANEL_IMAGE, flat(UiSheet.PANEL_W, UiSheet.PANEL_H, 0xFF1C2838));
            // ImageUtil.drawBackground tiles it to dim the screen behind menus
            file("/alpha_block.png", flat(16, 16, 0x80000000));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Animations (SpriteAnimation, little-endian)
    // ------------------------------------------------------------------------------------------

    static final class Animations {
        /** Frames per sequence; every sequence has the same length (Actor wraps all at seq 0/1). */
        static final int FRAMES = 3;
        /** Sequences per .dat: map 0-7 (idle/walk per direction), 8 = 'b' action; battle 0-3 and pose 4. */
        static final int SEQUENCES = 9;
        /** Script 'b' action index used by the scripts. */
        static final int ACTION_SEQ = 8;
        /** Skill pose for attack skills (the battle attack sequence) and for other skills. */
        static final int POSE_ATTACK = 1, POSE_CAST = 4;

        /** Shared frame file: frames 0-2 map size, 3-5 battle size, 6-8 effect size. */
        static final String FRAME_FILE = "anim.f";
        /**
         * Each first-frame index is followed by FRAMES frames in the frame file: map 0-2, battle
         * 3-5, effect 6-8. Raising FRAMES needs more pieces in the frames table, or the sequences
         * point past its end.
         */
        static final int MAP_FRAME = 0, BATTLE_FRAME = 3, EFFECT_FRAME = 6;
        /** Region rows of every part file: {h, w, x, y}. */
        static final int[][] REGIONS = {
            {16, 16, 0, 0},   // 0: map body, one 16 px cell
            {48, 32, 0, 0},   // 1: battle body
            {32, 32, 0, 0},   // 2: skill effect
        };

        /** Colour sets: part file "<set>.p" names "<set>.png". */
        static final String HERO = "hero", ALLY = "ally", NPC = "npc", FOE = "foe", FX = "fx";
        /**
         * Each row is {set name, ARGB}. write() turns every row into a part file, an image and one
         * or two .dat files.
         */
        static final Object[][] COLOURS = {
            {HERO, 0xFF3060E0}, {ALLY, 0xFF30B060}, {NPC, 0xFFC08040}, {FOE, 0xFFD03030}, {FX, 0xFFF0E040},
        };

        /** Map animation name of a colour set, and its battle animation name. */
        static String map(String set) { return set; }
        static String battle(String set) { return set + "_b"; }

        /** One piece {m00, m01, m10, m11, dx, dy, region}; identity matrix. */
        static int[] piece(int dx, int dy, int region) {
            return new int[] {1, 0, 0, 1, dx, dy, region};
        }

        static void write() throws IOException {
            // Actor.draw puts the origin at (posX + 8, posY + 32) on screen, so a map piece at
            // (-8, -32) covers the actor's own cell. Battle origins are bottom-centre.
            int[][] frames = {
                piece(-8, -32, 0), piece(-8, -33, 0), piece(-8, -32, 0),
                piece(-16, -48, 1), piece(-18, -48, 1), piece(-16, -48, 1),
                piece(-16, -40, 2), piece(-16, -42, 2), piece(-16, -44, 2),
            };
            // Written once; every .dat names this file, so all sets share the same nine frames.
            file("/" + FRAME_FILE, new LittleBin().table(frames).bytes());
            for (Object[] c : COLOURS) {
                String set = (String) c[0];
                int colour = (Integer) c[1];
                // Part file: its image name, then the region table shared by all sets.
                file("/" + set + ".p", new LittleBin().str(set + ".png").table(REGIONS).bytes());
                // A 32 x 48 image holds every region; the largest is the battle body, 32 wide and
                // 48 high.
                file("/" + set + ".png", Images.flat(32, 48, colour));
                // The effect set gets one .dat under its own name, which skillTbd writes as every
                // skill's effect. The other sets get the map and "_b" battle names that
                // roleStrings point at.
                if (set.equals(FX)) {
                    dat(set, set, EFFECT_FRAME);
                } else {
                    dat(map(set), set, MAP_FRAME);
                    dat(battle(set), set, BATTLE_FRAME);
                }
            }
        }

        /** "/<name>.dat": frame file, part file, SEQUENCES rows of FRAMES triples (a, b, frame). */
        static void dat(String name, String set, int firstFrame) throws IOException {
            // Only the third slot of each triple is set, so a and b stay 0. With firstFrame 3
            // every row is {0,0,3, 0,0,4, 0,0,5}, so all nine sequences loop the same three
            // frames.
            int[][] seqs = new int[SEQUENCES][FRAMES * 3];
            for (int s = 0; s < SEQUENCES; s++) {
                for (int f = 0; f < FRAMES; f++) {
                    seqs[s][f * 3 + 2] = firstFrame + f;
                }
            }
            file("/" + name + ".dat", new LittleBin().str(FRAME_FILE).str(set + ".p").table(seqs).bytes());
        }
    }

    // ------------------------------------------------------------------------------------------
    // CharacterMenu panels: /LiBai_UI/LiBai_UI.anu2 (SpriteSheet, big-endian)
    // ------------------------------------------------------------------------------------------

    static final class UiSheet {
        static final String PANEL_IMAGE = "panel.png";
        static final int PANEL_W = 220, PANEL_H = 280;
        /** CharacterMenu plays sequences 0-5 and draws them with the origin at (120, 160). */
        static final int PANELS = 6;
        static final int TYPE_IMAGE = 0;

        static void write() throws IOException {
            Bin b = new Bin();
            b.utf(PANEL_IMAGE);                      // image names, comma separated, in /LiBai_UI/
            b.i16(0);                                // (ignored)
            b.utf("");                               // (ignored)
            // The count is a byte. Each sequence i spans frame i to frame i, one frame per panel.
            b.i8(PANELS);                            // sequenceRanges: sequence -> first and last frame
            for (int i = 0; i < PANELS; i++) {
                b.i16(i).i16(i);
            }
            b.i16(PANELS);                           // frameGroups: element list, hold, two shorts
            for (int i = 0; i < PANELS; i++) {
                // Frame i uses element list i, held 1, with both trailing shorts 0.
                b.i16(i).i8(1).i16(0).i16(0);
            }
            b.i16(0);                                // (ignored)
            b.i16(PANELS);                           // frameParts: element lists
            for (int i = 0; i < PANELS; i++) {
                b.i16(1);                            // one element: key, dx, dy, type
                // Offsets -110 and -140 centre the 220 x 280 panel on the origin. Drawn at (120,
                // 160), it covers x 10-230 and y 20-300.
                b.i16(0).i16(-PANEL_W / 2).i16(-PANEL_H / 2).i8(TYPE_IMAGE);
            }
            b.i16(0);                                // (ignored)
            b.i8(1);                                 // frameRects: one image group
            // The one rectangle is the whole panel image, 220 x 280 from (0, 0).
            b.i16(1).i16(0).i16(0).i16(PANEL_W).i16(PANEL_H);
            // Element tables. Lines and hitBoxes get one row per panel too, {i, i, ...}, so the
            // sheet still plays if one of them is taken as the sequence ranges instead.
            b.i16(0);                                // arcShapes
            b.i16(PANELS);                           // lineShapes: dx, dy, colour
            for (int i = 0; i < PANELS; i++) {
                b.i16(i).i16(i).i32(0);
            }
            b.i16(0);                                // rectShapes
            b.i16(0);                                // roundRectShapes
            b.i16(PANELS);                           // hitBoxes
            for (int i = 0; i < PANELS; i++) {
                b.i16(i).i16(i);
            }
            file("/LiBai_UI/LiBai_UI.anu2", b.bytes());
        }
    }

    // ------------------------------------------------------------------------------------------
    // Music: silent Standard MIDI files (MidiPlayer prefixes "/main")
    // ------------------------------------------------------------------------------------------

    static final class Music {
        static final String TITLE = "/main.mid", BATTLE = "/ft.mid", BOSS = "/ftboss.mid";
        static final String TOWN = "/town.mid", FIELD = "/field.mid";

        /** Format 0, one track, 96 ticks per beat; only an end-of-track 384 ticks in (no notes). */
        static byte[] silentMidi() throws IOException {
            Bin b = new Bin();
            // Header chunk: length 6, format 0, one track, 96 ticks per quarter note, all
            // big-endian as Bin writes it.
            b.raw("MThd".getBytes(StandardCharsets.US_ASCII)).i32(6).i16(0).i16(1).i16(96);
            // The delta 0x83 0x00 is a MIDI variable-length number: (0x03 << 7) | 0x00 = 384
            // ticks, four beats at 96 per beat. FF 2F 00 is the end-of-track event, and the MTrk
            // length written below is these 5 bytes.
            byte[] track = {(byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00};
            b.raw("MTrk".getBytes(StandardCharsets.US_ASCII)).i32(track.length).raw(track);
            return b.bytes();
        }

        static void write() throws IOException {
            for (String name : new String[] {TITLE, BATTLE, BOSS, TOWN, FIELD}) {
                // The names already start with "/", giving paths like /main/ft.mid.
                file("/main" + name, silentMidi());
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Tables in /ma.pak
    // ------------------------------------------------------------------------------------------

    static final class Tables {
        // ---- /spr.tbd: roles. 20 short columns (column 0 is written before the name). ----
        static final int R_ID = 0, R_HP = 2, R_MP = 3, R_SPEED = 4, R_EXTRA = 5, R_ATTACK = 7, R_DEFENSE = 8;
        static final int R_WIDTH = 9, R_HEIGHT = 10, R_STATE = 11, R_STEP = 12;
        static final int R_HIT_X = 13, R_HIT_Y = 14, R_HURT_W = 15, R_HURT_H = 16;
        static final int ROLE_COLUMNS = 20;
        /** Pixels per step; speed (map code) and stepSize (Actor.move) must agree and divide 16. */
        static final int STEP = 4;

        static final int HERO = 0, MEI = 1, TAO = 2, LIN = 3, WOLF = 4, BANDIT = 5, RONIN = 6;
        static final int ELDER = 7, MERCHANT = 8, GUARD = 9;

        static final List<short[]> roleStats = new ArrayList<>();
        static final List<String[]> roleStrings = new ArrayList<>();

        /** Adds role `id` (must be the next row). */
        static void role(int id, String name, int hp, int mp, int attack, int defense, String anims) {
            // The row index in roleStats is the role id, and sprTbd writes rows in list order, so
            // ids must arrive 0, 1, 2 ... with no gap.
            if (id != roleStats.size()) {
                throw new IllegalStateException("role ids must be consecutive: " + id);
            }
            short[] s = new short[ROLE_COLUMNS];
            s[R_ID] = (short) id;
            s[R_HP] = (short) hp;
            s[R_MP] = (short) mp;
            // Speed and step share STEP: 4 px per step gives 4 steps per 16 px cell.
            s[R_SPEED] = STEP;
            s[R_EXTRA] = 5;
            s[R_ATTACK] = (short) attack;
            s[R_DEFENSE] = (short) defense;
            s[R_WIDTH] = 16;
            s[R_HEIGHT] = 32;
            s[R_STATE] = 0;
            s[R_STEP] = STEP;
            s[R_HIT_X] = 4;
            s[R_HIT_Y] = 4;
            s[R_HURT_W] = 8;
            s[R_HURT_H] = 8;
            roleStats.add(s);
            // Name, then the map and battle animation names (for example "foe" and "foe_b"). These
            // must match the .dat files Animations writes.
            roleStrings.add(new String[] {name, Animations.map(anims), Animations.battle(anims)});
        }

        static void roles() {
            role(HERO, "Hero", 120, 40, 20, 8, Animations.HERO);
            role(MEI, "Mei", 90, 60, 14, 6, Animations.ALLY);
            role(TAO, "Tao", 110, 30, 18, 9, Animations.ALLY);
            role(LIN, "Lin", 80, 70, 12, 5, Animations.ALLY);
            role(WOLF, "Wolf", 60, 0, 12, 3, Animations.FOE);
            role(BANDIT, "Bandit", 80, 10, 15, 5, Animations.FOE);
            role(RONIN, "Ronin", 100, 20, 14, 4, Animations.FOE);
            role(ELDER, "Elder", 50, 0, 5, 5, Animations.NPC);
            role(MERCHANT, "Merchant", 50, 0, 5, 5, Animations.NPC);
            role(GUARD, "Guard", 50, 0, 5, 5, Animations.NPC);
        }

        static byte[] sprTbd() throws IOException {
            Bin b = new Bin().i32(roleStats.size());
            for (int i = 0; i < roleStats.size(); i++) {
                short[] s = roleStats.get(i);
                String[] str = roleStrings.get(i);
                // Column 0 (the id) goes before the name, so the loop resumes at 1. The two
                // animation names follow the shorts.
                b.i16(s[0]).utf(str[0]);
                for (int c = 1; c < ROLE_COLUMNS; c++) {
                    b.i16(s[c]);
                }
                b.utf(str[1]).utf(str[2]);
            }
            return b.bytes();
        }

        // ---- /arm.tbd: items (RecordTable2). Index = position among the 11 shorts after the name. ----
        static final int I_LEVEL = 0;      // levelValues: required level to equip
        static final int I_HP = 1;         // hpValues: HP restore / +maxHP
        static final int I_PRICE = 2;      // priceValues: buy price (sell = price / 2)
        static final int I_MP = 3;         // mpValues: MP restore / +maxMP
        static final int I_SPEED = 4;      // speedValues: speed bonus (flat)
        static final int I_TURNS = 5;      // turnValues: buff turns
        static final int I_ATTACK = 6;     // attackValues: attack bonus (% for buffs, flat otherwise)
        static final int I_ROLE = 7;       // roleValues: role allowed to equip, 9 = any
        static final int I_TYPE = 8;       // typeValues: 0 head, 1 body, 2 weapon, 5..17 consumables
        static final int I_DEFENSE = 9;    // defenseValues: defence bonus (% for buffs, flat otherwise)
        static final int I_CATEGORY = 10;  // categoryValues: can be sold when < 65
        static final int ITEM_COLUMNS = 11;

        static final int T_HEAD = 0, T_BODY = 1, T_WEAPON = 2, T_HP = 5, T_MP = 6, T_HPMP = 7;
        static final int T_ATK_BUFF = 8, T_DEF_BUFF = 9, T_SPD_BUFF = 10;
        static final int T_MAXHP = 11, T_MAXMP = 12, T_ATK_UP = 13, T_DEF_UP = 14, T_SPD_UP = 15;
        static final int T_REVIVE = 16, T_REVIVE_FULL = 17, T_NONE = 18;
        /**
         * SELLABLE 0 is under the 65 limit and NOT_SELLABLE 90 is over it.
         */
        static final int ANY_ROLE = 9, SELLABLE = 0, NOT_SELLABLE = 90;

        // item ids: gear must be <= 50 (CharacterMenu scans 0..50), usable items 64..87
        static final int CAP = 0, ROBE = 1, SWORD = 2, BLADE = 3;
        static final int HERB = 64, TONIC = 65, ELIXIR = 66, MIGHT = 67, GUARD_TEA = 68, HASTE = 69;
        static final int LIFE_SEED = 70, MIND_SEED = 71, POWER_SEED = 72, IRON_SEED = 73, WIND_SEED = 74;
        static final int PHOENIX = 75, ANGEL = 76;
        /**
         * One past ANGEL (76); ids 4-63 stay placeholders.
         */
        static final int ITEM_COUNT = 77;

        /**
         * Rows start at zero, so any column an item leaves unset is written as 0.
         */
        static final short[][] items = new short[ITEM_COUNT][ITEM_COLUMNS];
        static final String[] itemNames = new String[ITEM_COUNT];
        static final String[] itemDescs = new String[ITEM_COUNT];

        /**
         * Returns the row held in items, so callers set extra columns on it directly. Columns that
         * item() does not set keep their earlier values.
         */
        static short[] item(int id, String name, int type, int price, String desc) {
            itemNames[id] = name;
            itemDescs[id] = desc;
            short[] row = items[id];
            row[I_TYPE] = (short) type;
            row[I_PRICE] = (short) price;
            row[I_ROLE] = ANY_ROLE;
            row[I_LEVEL] = 1;
            row[I_CATEGORY] = SELLABLE;
            return row;
        }

        static void items() {
            for (int id = 0; id < ITEM_COUNT; id++) {
                // Every id first gets a placeholder so no name or description is null when armTbd
                // writes all 77. The real items below overwrite type, price, role, level and
                // category.
                item(id, "-", T_NONE, 0, "-")[I_CATEGORY] = NOT_SELLABLE;   // unused ids
            }
            short[] r;
            r = item(CAP, "Cap", T_HEAD, 40, "A cloth cap. Defence +3.");
            r[I_DEFENSE] = 3;
            r = item(ROBE, "Robe", T_BODY, 80, "A padded robe. Max HP +20, defence +5.");
            r[I_HP] = 20;
            r[I_DEFENSE] = 5;
            r = item(SWORD, "Sword", T_WEAPON, 120, "A plain sword for the hero. Attack +8.");
            r[I_ATTACK] = 8;
            // Sets the allowed role to the hero's id instead of ANY_ROLE.
            r[I_ROLE] = HERO;
            r = item(BLADE, "Blade", T_WEAPON, 300, "A fine blade. Attack +20, speed +1. Level 5.");
            r[I_ATTACK] = 20;
            r[I_SPEED] = 1;
            r[I_LEVEL] = 5;
            r = item(HERB, "Herb", T_HP, 20, "Restores 50 HP.");
            r[I_HP] = 50;
            r = item(TONIC, "Tonic", T_MP, 30, "Restores 30 MP.");
            r[I_MP] = 30;
            r = item(ELIXIR, "Elixir", T_HPMP, 100, "Restores 100 HP and 50 MP.");
            r[I_HP] = 100;
            r[I_MP] = 50;
            r = item(MIGHT, "Might", T_ATK_BUFF, 50, "Battle: attack +20% for 3 turns.");
            r[I_ATTACK] = 20;
            r[I_TURNS] = 3;
            r = item(GUARD_TEA, "Guard tea", T_DEF_BUFF, 50, "Battle: defence +20% for 3 turns.");
            r[I_DEFENSE] = 20;
            r[I_TURNS] = 3;
            r = item(HASTE, "Haste", T_SPD_BUFF, 50, "Battle: speed +2 for 3 turns.");
            r[I_SPEED] = 2;
            r[I_TURNS] = 3;
            r = item(LIFE_SEED, "Life seed", T_MAXHP, 200, "Max HP +10 for good.");
            r[I_HP] = 10;
            r = item(MIND_SEED, "Mind seed", T_MAXMP, 200, "Max MP +5 for good.");
            r[I_MP] = 5;
            r = item(POWER_SEED, "Power seed", T_ATK_UP, 200, "Attack +2 for good.");
            r[I_ATTACK] = 2;
            r = item(IRON_SEED, "Iron seed", T_DEF_UP, 200, "Defence +2 for good.");
            r[I_DEFENSE] = 2;
            r = item(WIND_SEED, "Wind seed", T_SPD_UP, 200, "Speed +1 for good.");
            r[I_SPEED] = 1;
            item(PHOENIX, "Phoenix", T_REVIVE, 150, "Revives a fallen ally.");
            // item() resets the category to SELLABLE, so this assignment has to come after the
            // call.
            item(ANGEL, "Angel", T_REVIVE_FULL, 400, "Revives a fallen ally with full HP. Cannot be sold.")
                [I_CATEGORY] = NOT_SELLABLE;
        }

        static byte[] armTbd() throws IOException {
            Bin b = new Bin().i32(ITEM_COUNT);
            for (int id = 0; id < ITEM_COUNT; id++) {
                b.i16(id).utf(itemNames[id]);
                for (int c = 0; c < ITEM_COLUMNS; c++) {
                    b.i16(items[id][c]);
                }
                b.utf(itemDescs[id]);
            }
            return b.bytes();
        }

        // ---- /skill.tbd: skills (RecordTable). Index = position among the 11 shorts after the name. ----
        static final int S_TARGET = 0;       // targetTypes: 0 foe, 1 ally (heal), 2 revive
        static final int S_MP = 1;           // mpCosts: MP cost
        static final int S_POWER = 2;        // powers: power (> 10000: (power-10000)% of attack)
        static final int S_SCOPE = 3;        // scopes: 1 single, 2 all
        static final int S_GROWTH = 4;       // growthPercents: % compound growth per level above 1
        static final int S_POSE = 5;         // poses: user's battle sequence
        static final int S_EFFECT_FRAME = 6; // effectFrames: user frame where the effect starts
        static final int S_GROWTH_BONUS = 7; // growthBonuses: zeroed by RecordTable on read
        static final int S_BUFF_AMOUNT = 8;  // buffAmounts: flat buff amount
        static final int S_BUFF_TURNS = 9;   // buffTurns: buff turns
        static final int S_BUFF_TYPE = 10;   // buffTypes: 0 none, 4 attack, 5 defence, 6 speed
        static final int SKILL_COLUMNS = 11;

        static final int FOE = 0, ALLY = 1, REVIVE = 2, SINGLE = 1, ALL = 2;
        static final int BUFF_ATK = 4, BUFF_DEF = 5, BUFF_SPD = 6;
        // ids 0-12 exist because level-ups teach 1-5 (Hero), 11-12 (Mei) and 6-9 (Tao)
        static final int SLASH = 0, MEND = 1, REVIVE_SKILL = 2, CYCLONE = 3, WEAKEN = 4;
        /**
         * Ids 0-12. Every one is filled in skills(), so none is written with a null name.
         */
        static final int SKILL_COUNT = 13;

        static final short[][] skills = new short[SKILL_COUNT][SKILL_COLUMNS];
        static final String[] skillNames = new String[SKILL_COUNT];
        static final String[] skillTips = new String[SKILL_COUNT];

        static short[] skill(int id, String name, int target, int scope, int mp, int power, String tip) {
            skillNames[id] = name;
            skillTips[id] = tip;
            short[] s = skills[id];
            s[S_TARGET] = (short) target;
            s[S_SCOPE] = (short) scope;
            s[S_MP] = (short) mp;
            s[S_POWER] = (short) power;
            // Skills aimed at foes use the battle attack sequence 1; all others use the cast pose
            // 4.
            s[S_POSE] = (short) (target == FOE ? Animations.POSE_ATTACK : Animations.POSE_CAST);
            s[S_EFFECT_FRAME] = 1;
            return s;
        }

        static void buff(short[] s, int type, int amount, int turns) {
            s[S_BUFF_TYPE] = (short) type;
            s[S_BUFF_AMOUNT] = (short) amount;
            s[S_BUFF_TURNS] = (short) turns;
        }

        static void skills() {
            // Growth 10 compounds per level above 1: at level 3, power 30 becomes about 30 * 1.1 *
            // 1.1 = 36.3.
            skill(SLASH, "Slash", FOE, SINGLE, 4, 30, "Strikes one foe.")[S_GROWTH] = 10;
            skill(MEND, "Mend", ALLY, SINGLE, 6, 50, "Heals one ally by 50 HP.");
            skill(REVIVE_SKILL, "Revive", REVIVE, SINGLE, 15, 0, "Brings a fallen ally back.");
            // Power over 10000 means a percentage of attack, so 10120 is 120%. The field is a
            // short, so this form tops out at 32767.
            skill(CYCLONE, "Cyclone", FOE, ALL, 10, 10120, "Hits every foe for 120% of attack.");
            // The buff amount may be negative: -5 lowers the foe's attack.
            buff(skill(WEAKEN, "Weaken", FOE, SINGLE, 5, 10, "Battle only: foe attack -5 for 3 turns."),
                 BUFF_ATK, -5, 3);
            buff(skill(5, "Bulwark", ALLY, SINGLE, 6, 0, "Battle only: defence +10 for 3 turns."),
                 BUFF_DEF, 10, 3);
            skill(6, "Spark", FOE, SINGLE, 5, 40, "A small bolt.");
            skill(7, "Bless", ALLY, ALL, 12, 40, "Heals the party by 40 HP.");
            skill(8, "Quake", FOE, ALL, 14, 50, "Shakes every foe.");
            skill(9, "Storm", FOE, ALL, 20, 80, "A storm on every foe.");
            skill(10, "Dart", FOE, SINGLE, 3, 20, "A thrown dart.");
            buff(skill(11, "Rush", ALLY, SINGLE, 6, 0, "Battle only: speed +5 for 3 turns."),
                 BUFF_SPD, 5, 3);
            skill(12, "Aura", ALLY, ALL, 15, 60, "Heals the party by 60 HP.");
        }

        static byte[] skillTbd() throws IOException {
            Bin b = new Bin().i32(SKILL_COUNT);
            for (int id = 0; id < SKILL_COUNT; id++) {
                b.i16(id).utf(skillNames[id]);
                for (int c = 0; c < SKILL_COLUMNS; c++) {
                    b.i16(skills[id][c]);
                }
                // Every skill uses the single effect animation set, then its tip.
                b.utf(Animations.FX).utf(skillTips[id]);
            }
            return b.bytes();
        }

        /**
         * These fill the static tables. They must run before the tbd writers, and Scripts.write
         * reads roleStrings afterwards.
         */
        static void write() throws IOException {
            roles();
            items();
            skills();
            Map<String, byte[]> ma = new LinkedHashMap<>();
            ma.put("/arm.tbd", armTbd());
            ma.put("/spr.tbd", sprTbd());
            ma.put("/skill.tbd", skillTbd());
            file("/ma.pak", pack(ma));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Maps (TileMap, big-endian)
    // ------------------------------------------------------------------------------------------

    static final class GameMap {
        static final int CELL = 16;
        static final String TILES = "/tiles.png";
        /** Frames of the tile strip. */
        static final int GRASS = 0, WALL = 1, EXIT = 2, MARK = 3;
        /**
         * The colour order must follow the frame constants: GRASS, WALL, EXIT, MARK.
         */
        static final int[] TILE_COLOURS = {0xFF4A8C3A, 0xFF5A4A3A, 0xFF3A6ACF, 0xFFC8B040};

        final int w, h;
        /**
         * All grids are indexed [x][y].
         */
        final int[][] frame;
        /** Upper frame + 1 (0: none), drawn from the second tile image. */
        final int[][] upper;
        final boolean[][] blocked;
        /** Row-major cell index -> script name (GameScreen prepends "/"). */
        final TreeMap<Integer, String> cellScripts = new TreeMap<>();

        GameMap(int w, int h) {
            this.w = w;
            this.h = h;
            frame = new int[w][h];
            upper = new int[w][h];
            blocked = new boolean[w][h];
            // The border is walled on all four sides so no actor can step off the grid.
            for (int x = 0; x < w; x++) {
                wall(x, 0);
                wall(x, h - 1);
            }
            for (int y = 0; y < h; y++) {
                wall(0, y);
                wall(w - 1, y);
            }
        }

        void wall(int x, int y) {
            frame[x][y] = WALL;
            blocked[x][y] = true;
        }

        /**
         * Bounds are inclusive: walls(2, 12, 12, 12) fills 11 cells.
         */
        void walls(int x0, int y0, int x1, int y1) {
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    wall(x, y);
                }
            }
        }

        void script(int x, int y, int tile, String name) {
            frame[x][y] = tile;
            // The key is row-major y * w + x even though the grids are [x][y]. The sign at (4, 2)
            // on the 30-wide map 1 is cell 64, and its exit at (28, 4) is cell 148. TreeMap writes
            // the keys in ascending order.
            cellScripts.put(y * w + x, name);
        }

        /**
         * Map 1 writes 30 * 30 * 7 = 6300 bytes of cells.
         */
        byte[] bytes() throws IOException {
            Bin b = new Bin();
            b.i8(0);                                  // layer type 0: tile grid
            b.i8(2).utf(TILES).utf(TILES);            // two tile images (the same strip)
            b.i16(CELL).i16(CELL).i16(w).i16(h);
            b.i32(0x000000);                          // background colour
            for (int x = 0; x < w; x++) {             // column-major, 7 bytes per cell
                for (int y = 0; y < h; y++) {
                    // Bits 4-7 pick the tile image. 0x10 is image 1, used only when the cell has
                    // an upper frame.
                    b.i16(upper[x][y] > 0 ? 0x10 : 0); // tile image index: lower 0, upper 1 (bits 4-7)
                    // Frames are stored plus one so that 0 can mean empty; grass (frame 0) is
                    // written as 1.
                    b.i16(frame[x][y] + 1);           // lower frame + 1
                    b.i16(upper[x][y]);               // upper frame + 1 (0: none)
                    b.i8(blocked[x][y] ? 0x08 : 0);   // bit 3 = blocked
                }
            }
            // The count is one byte, so a map holds at most 255 cell scripts; more would wrap.
            b.i8(cellScripts.size());
            for (Map.Entry<Integer, String> e : cellScripts.entrySet()) {
                b.i32(e.getKey()).utf(e.getValue());
            }
            return b.bytes();
        }

        /** A layer-1 map (all cells walkable) with one object: code = image << 4 | transform, at (x, y) px. */
        static byte[] objectMap(int w, int h, int code, int x, int y) throws IOException {
            Bin b = new Bin();
            // Nine names because the object code can select image 8; all nine are the same strip.
            b.i8(1).i8(9);                            // layer type 1: objects; nine tile images (0-8)
            for (int i = 0; i < 9; i++) {
                b.utf(TILES);
            }
            b.i16(CELL).i16(CELL).i16(w).i16(h).i32(0x000000);
            // One flag byte per cell with no blocked bit set; a 15 x 20 map writes 300 bytes here.
            for (int c = 0; c < w * h; c++) {
                b.i8(0);                              // cell flags
            }
            // Count one, then the code as a byte, then x and y in pixels.
            b.i8(1).i8(code).i16(x).i16(y);           // one static object
            b.i8(0).i8(0);                            // no animated objects, no cell scripts
            return b.bytes();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Scripts, maps and the script packs
    // ------------------------------------------------------------------------------------------

    static final class Scripts {
        // opcodes (ScriptEngine.executeLine)
        static final char PLAYER_AT = 0x00, CHANGE_MAP = 0x03, MESSAGE = 0x04, RUN = 0x06, SET = 0x08;
        static final char IF = 0x09, END = 0x0B, ADD_NPC = 0x0C, PAN = 0x0D, FACE = 0x0E, MONEY = 0x10;
        static final char FADE = 0x18, MAP_READY = 0x19, CHOICE = 0x1B, LOAD_PAK = 0x1D, LEARN = 0x1E;
        static final char ITEM = 0x1F, SHOP = '"', MUSIC = '$', HEAL_ALL = '&', WALK = '+', JOIN = '4';
        static final char ENEMIES = '5', ENCOUNTERS = '6', BATTLE = 'U', CAPTION = 'W', ACTION = 'b';
        static final char DIALOG = 'h';

        static final String MAP_PAK = "/1.pak";
        static final String MAP1 = "/1.map", MAP2 = "/2.map";
        static final String MAP1_SCRIPT = "/1.s", MAP2_SCRIPT = "/2.s";

        // map 1 (30 x 30) and map 2 (20 x 24) tile coordinates
        static final int[] START = {4, 4}, ELDER_AT = {4, 7}, MERCHANT_AT = {7, 7}, RONIN_AT = {10, 7};
        static final int[] MEI_AT = {13, 7}, SIGN_AT = {4, 2}, EXIT1_AT = {28, 4}, BACK_AT = {26, 4};
        static final int[] ARRIVE2 = {3, 4}, EXIT2_AT = {1, 4}, GUARD_AT = {10, 6}, CHEST_AT = {14, 4};
        /** Map 1's cell with an upper frame (a mark on the grass). */
        static final int[] UPPER_AT = {8, 2};
        /** A layer-1 map (tests only) and its one object: tile image 8 at (64, 64) px. */
        static final String MAP3 = "/3.map";

        /** A command line: opcode then comma-separated args (no spaces: ints/bools are not trimmed). */
        static String line(char op, Object... args) {
            StringBuilder sb = new StringBuilder().append(op);
            for (int i = 0; i < args.length; i++) {
                // String.valueOf turns booleans into "true" and "false" and null into "null".
                String arg = String.valueOf(args[i]);
                // Arguments are split on commas with no escape, so a comma inside one would shift
                // every later argument.
                if (arg.indexOf(',') >= 0) {
                    throw new IllegalArgumentException("a script argument cannot hold a comma: " + arg);
                }
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(arg);
            }
            return sb.toString();
        }

        /** Jump target of "IF cond,n": the line "1" + n (n = 0 gives "1"). */
        static String label(int n) {
            // A label is a line whose opcode char is '1'. label(1) is "11", label(2) is "12" and
            // label(10) is "110". Every n gives a distinct line, so when(cond, n) lands on one
            // label as long as each n appears once per script.
            return n == 0 ? "1" : "1" + n;
        }

        /** IF: when cond is false, skip to label(n); cond = var op value, op one of < = > ! ] [. */
        static String when(String cond, int n) {
            return line(IF, cond, n);
        }

        /** An NPC that runs its script when the player walks into it (and on key 5 when faced). */
        static String npc(int role, String dir, int[] at, String script) {
            // The only difference from quietNpc is the sixth argument (true here), which makes
            // walking into the NPC run its script.
            return line(ADD_NPC, role, dir, at[0], at[1], false, true, script, 0, 0);
        }

        /** An NPC that runs its script only on key 5 while the player faces it (used for the companion). */
        static String quietNpc(int role, String dir, int[] at, String script) {
            return line(ADD_NPC, role, dir, at[0], at[1], false, false, script, 0, 0);
        }

        static byte[] script(String... lines) throws IOException {
            Bin b = new Bin();
            for (String l : lines) {
                b.utf(l);
            }
            return b.bytes();
        }

        static GameMap map1() {
            GameMap m = new GameMap(30, 30);
            m.walls(2, 12, 12, 12);      // a long wall south of the NPC row
            m.walls(16, 8, 16, 20);      // a wall down the middle
            m.wall(20, 10);
            m.wall(24, 16);
            m.script(SIGN_AT[0], SIGN_AT[1], GameMap.MARK, "sign.s");
            m.script(EXIT1_AT[0], EXIT1_AT[1], GameMap.EXIT, "2.s");
            // MARK + 1 = 4, because upper frames are stored plus one and 0 means none.
            m.upper[UPPER_AT[0]][UPPER_AT[1]] = GameMap.MARK + 1;
            return m;
        }

        static GameMap map2() {
            GameMap m = new GameMap(20, 24);
            m.walls(6, 8, 6, 15);
            m.wall(12, 12);
            m.script(EXIT2_AT[0], EXIT2_AT[1], GameMap.EXIT, "back.s");
            m.script(CHEST_AT[0], CHEST_AT[1], GameMap.MARK, "chest.s");
            return m;
        }

        static void write() throws IOException {
            int hero = Tables.HERO, mei = Tables.MEI;
            // Names come from the role table so speakers match the role names. This needs
            // Tables.write to have run, or get() throws on the empty list.
            String heroName = Tables.roleStrings.get(hero)[0];
            String meiName = Tables.roleStrings.get(mei)[0];
            String elder = Tables.roleStrings.get(Tables.ELDER)[0];
            String merchant = Tables.roleStrings.get(Tables.MERCHANT)[0];
            String ronin = Tables.roleStrings.get(Tables.RONIN)[0];
            String guard = Tables.roleStrings.get(Tables.GUARD)[0];

            // ---- /co.pak: new game and defeat ----
            Map<String, byte[]> co = new LinkedHashMap<>();
            // LOAD_PAK has to come before RUN, because /1.s and the maps are stored in /1.pak, not
            // in this pack.
            co.put("/start.s", script(
                line(LEARN, hero, Tables.SLASH, false),
                line(LEARN, hero, Tables.MEND, false),
                line(LEARN, hero, Tables.CYCLONE, false),
                line(LEARN, hero, Tables.WEAKEN, false),
                line(ITEM, Tables.HERB, false),                 // a little to start with: two herbs and a sword
                line(ITEM, Tables.HERB, false),
                line(ITEM, Tables.SWORD, false),
                line(LOAD_PAK, MAP_PAK),
                line(FADE, "village"),
                line(RUN, MAP1_SCRIPT)));
            // Defeat heals the party and restarts in the village through the same map script.
            co.put("/end.s", script(
                line(DIALOG, "", 0, "You fall... and wake up in the village.", 0),
                line(HEAL_ALL),
                line(LOAD_PAK, MAP_PAK),
                line(FADE, "village"),
                line(RUN, MAP1_SCRIPT)));
            file("/co.pak", pack(co));

            // ---- /1.pak: both maps, the tile strip and every map script ----
            Map<String, byte[]> p = new LinkedHashMap<>();
            p.put(MAP1, map1().bytes());
            p.put(MAP2, map2().bytes());
            // Code 0x80 is tile image 8 with transform 0; at (64, 64) px it sits in cell (4, 4).
            p.put(MAP3, GameMap.objectMap(15, 20, 0x80, 64, 64));
            // Frames are in GameMap order and named TILES, the image both maps use.
            p.put(GameMap.TILES, Images.strip(GameMap.CELL, GameMap.CELL, GameMap.TILE_COLOURS));

            // Map 1. Saved games replay this script (it is the one that calls CHANGE_MAP).
            p.put(MAP1_SCRIPT, script(
                line(CHANGE_MAP, MAP1, GameMap.TILES),
                npc(Tables.ELDER, "u", ELDER_AT, "/elder.s"),
                npc(Tables.MERCHANT, "u", MERCHANT_AT, "/shop.s"),
                npc(Tables.RONIN, "u", RONIN_AT, "/ronin.s"),
                when("R1=0", 1),                                // Mei waits until she has joined
                quietNpc(mei, "u", MEI_AT, "/mei.s"),
                label(1),
                line(PLAYER_AT, START[0], START[1]),
                line(FACE, "d"),
                when("entry=1", 2),                             // back from map 2: stand by the exit
                line(PLAYER_AT, BACK_AT[0], BACK_AT[1]),
                line(FACE, "l"),
                line(SET, "entry=0"),
                label(2),
                line(ENEMIES, 2, Tables.WOLF, Tables.BANDIT, 2, Tables.HERB, 40, Tables.TONIC, 20),
                line(ENCOUNTERS, true, 60, 20),
                line(MUSIC, Music.TOWN),
                line(MAP_READY),
                when("intro=0", 3),                             // first visit only
                line(SET, "intro=1"),
                line(CAPTION, "A quiet village."),
                line(PAN, 64, 0, 8),
                line(PAN, -64, 0, 8),
                line(WALK, heroName, "d", 1, false, false),
                line(MESSAGE, "Arrows walk. 5 talks. The right soft key opens the menu.", 2000, false, false),
                label(3)));
            p.put("/sign.s", script(
                line(MUSIC),                                    // no name: the music stops
                line(MESSAGE, "Sign: the pass lies east.", 0, false, false)));
            // When gift is already set, the jump skips straight to the farewell. END stops after
            // the choice so the farewell is not shown then.
            p.put("/elder.s", script(
                when("gift=0", 1),
                line(ACTION, elder, Animations.ACTION_SEQ),
                line(DIALOG, elder, 0, "Welcome traveller. Choose a gift.", 0),
                line(CHOICE, "/gift.s", "Coins", "Elixir"),
                line(END),
                label(1),
                line(DIALOG, elder, 0, "Safe travels.", 0)));
            // gift=1 is set first so the gift is given once whichever answer is picked; choice 0
            // gives coins and 1 the elixir.
            p.put("/gift.s", script(
                line(SET, "gift=1"),
                when("choice=0", 1),
                line(MONEY, 100),
                line(MESSAGE, "Got 100 coins.", 0, false, false),
                label(1),
                when("choice=1", 2),
                line(ITEM, Tables.ELIXIR, true),
                label(2)));
            p.put("/shop.s", script(
                line(DIALOG, merchant, 0, "Take a look at my goods.", 0),
                line(SHOP, 3, Tables.HERB, Tables.TONIC, Tables.SWORD)));
            // While ronin is not 1 the jump goes to the challenge. After a win, /won.s sets it,
            // and the first branch then ends the script.
            p.put("/ronin.s", script(
                when("ronin=1", 1),
                line(DIALOG, ronin, 0, "You have beaten me once already.", 0),
                line(END),
                label(1),
                line(DIALOG, ronin, 0, "Draw your sword!", 0),
                line(BATTLE, Tables.RONIN, -1, -1, 0, "/duel.s", "/end.s", "/won.s", 0, 40, 0)));
            p.put("/duel.s", script(
                line(DIALOG, ronin, 0, "Here I come.", -1)));
            p.put("/won.s", script(
                line(SET, "ronin=1"),
                line(DIALOG, ronin, 0, "Well fought. Take this blade.", 0),
                line(ITEM, Tables.BLADE, true)));
            p.put("/mei.s", script(
                when("R1=0", 1),                                // key 5 still faces her once she follows
                line(DIALOG, meiName, 0, "Let me come with you.", 0),
                line(JOIN, mei, true),
                line(LEARN, mei, Tables.MEND, false),
                line(LEARN, mei, Tables.REVIVE_SKILL, false),
                line(MESSAGE, meiName + " joins the party.", 1000, false, false),
                label(1)));

            // Map 2
            p.put(MAP2_SCRIPT, script(
                line(FADE, "pass"),
                line(CHANGE_MAP, MAP2, GameMap.TILES),
                line(ADD_NPC, Tables.GUARD, "l", GUARD_AT[0], GUARD_AT[1], false, true, "/guard.s", 0, 0),
                line(PLAYER_AT, ARRIVE2[0], ARRIVE2[1]),
                line(FACE, "r"),
                line(MUSIC, Music.FIELD),
                line(MAP_READY)));
            p.put("/guard.s", script(
                line(DIALOG, guard, 0, "The road ends here for now.", 0)));
            // chest=1 is set before the item so the chest pays out only once.
            p.put("/chest.s", script(
                when("chest=0", 1),
                line(SET, "chest=1"),
                line(ITEM, Tables.LIFE_SEED, true),
                label(1)));
            // entry=1 makes /1.s put the player at BACK_AT (26, 4), two cells left of the exit at
            // (28, 4), instead of at the start; /1.s clears it again.
            p.put("/back.s", script(
                line(SET, "entry=1"),
                line(FADE, "village"),
                line(RUN, MAP1_SCRIPT)));
            file(MAP_PAK, pack(p));
        }
    }
}
