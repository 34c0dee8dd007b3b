/*
 * Tests the SQLite layer directly, on a writable database from a new DbHelper in each test. It
 * covers table creation and upgrade SQL, the screen and screen-meta datasource, orphan cleanup and
 * proto component storage. Screens are built from relaxed JSON and stored per app id with a path:
 * null or empty means top level, and in a path such as "A--C" the last part becomes groupuid. Rows
 * for a second app id sit alongside to show that queries and deletes stay within one app. The
 * helpers at the end turn cursors into uid or table-name lists for compact assertions.
 */
package com.bralavik.core.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bralavik.app1661087.AppConfiguration;
import com.bralavik.core.db.ColumnDefinition.ColumnType;
import com.bralavik.core.proto.ProtoHelper;
import com.bralavik.core.type.ProtoComponent;
import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.type.ScreenMeta;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private static final int APP = 1661087;
	/**
	 * The table names expected in sorted order, both after creation and after an upgrade.
	 */
	private static final String TABLES = "[app_details, proto_component, proto_item, screen, screen_meta]";
	/**
	 * The datasource is given the database on every call, so it can serve the main database and
	 * the upgrade test's separate file.
	 */
	private final ScreenDatasource ds = new ScreenDatasource();
	private Context ctx;
	private DbHelper h;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		h = new DbHelper(ctx);
		db = h.getWritableDatabase();
	}

	@After
	public void tearDown() {
		// Closing the helper lets the next test's helper open the database afresh.
		h.close();
	}

	@Test
	public void createsAndUpgradesTables() throws Exception {
		// A separate file is created one version back and then reopened at the current version,
		// which runs the upgrade.
		DbHelper old = new DbHelper(ctx, "up.db", null, DbHelper.DATABASE_VERSION - 1);
		SQLiteDatabase o = old.getWritableDatabase();
		assertEquals(TABLES, tables(o));
		assertTrue(ds.insert(o, APP, null, sd("{uid:'A'}")));
		old.close();
		DbHelper nw = new DbHelper(ctx, "up.db", null, DbHelper.DATABASE_VERSION);
		SQLiteDatabase n = nw.getWritableDatabase();
		assertEquals(TABLES, tables(n));
		// Every table still exists after the upgrade, but the screen row stored at the old version
		// is gone.
		assertEquals("[]", uids(ds.getScreens(n, APP)));
		nw.close();
	}

	@Test
	public void upgradeSql() {
		TableDefinition t = new TableDefinition("t");
		t.columns.add(new ColumnDefinition("a", ColumnType.TEXT, false));
		ColumnDefinition b = new ColumnDefinition("b", ColumnType.INTEGER, true).setDefault(7);
		// Columns available from version 5 are added by ALTER only on upgrades whose range covers
		// 5.
		b.setAvailableFrom(5);
		t.columns.add(b);
		ColumnDefinition c = new ColumnDefinition("c", ColumnType.TEXT, true);
		c.setAvailableFrom(5);
		t.columns.add(c);
		// The range counts from exclusive to inclusive: 4→5 covers 5 and adds both columns, while
		// 5→6 and 2→4 leave 5 out and add nothing.
		assertEquals(Arrays.asList("ALTER TABLE t ADD COLUMN b INTEGER NOT NULL DEFAULT 7;", "ALTER TABLE t ADD COLUMN c TEXT NULL;"), t.getUpgradeSqls(4, 5));
		assertEquals(0, t.getUpgradeSqls(5, 6).size());
		assertEquals(0, t.getUpgradeSqls(2, 4).size());
		// the ALTER really runs on a table of the old shape
		db.execSQL("CREATE TABLE t (_id integer primary key autoincrement, a TEXT NULL)");
		db.execSQL("INSERT INTO t (a) VALUES ('x')");
		for (String s : t.getUpgradeSqls(4, 5)) db.execSQL(s);
		// The existing row takes the default 7 for the new NOT NULL column.
		assertEquals(7, android.database.DatabaseUtils.longForQuery(db, "SELECT b FROM t", null));
		// Because the table is recreated at version 6, the 5→6 upgrade drops it and runs the
		// create SQL, losing its rows.
		t.recreateOnVer(6);
		ArrayList<String> re = t.getUpgradeSqls(5, 6);
		assertEquals("DROP TABLE t", re.get(0));
		assertEquals(t.getCreateSqls(), re.subList(1, re.size()));
		for (String s : re) db.execSQL(s);
		assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "t"));
		// Recreation happens only on the upgrade that reaches 6.
		assertEquals(0, t.getUpgradeSqls(6, 7).size());
		// unique indexes on the same columns of two tables
		for (String name : new String[] {"u", "v"}) {
			TableDefinition u = new TableDefinition(name);
			u.columns.add(new ColumnDefinition("a", ColumnType.TEXT, false));
			u.uniqueConstraints.add(new UniqueDefinition(new String[] {"a"}));
			for (String s : u.getCreateSqls()) db.execSQL(s);
			db.execSQL("INSERT INTO " + name + " (a) VALUES ('x')");
			try {
				db.execSQL("INSERT INTO " + name + " (a) VALUES ('x')");
				fail("unique index on " + name);
			} catch (android.database.SQLException expected) {
			}
		}
	}

	@Test
	public void screenRows() throws Exception {
		// The "" and null paths both store top-level screens, "A" and "A--C" store children, and
		// app 2 gets its own screenId 1.
		assertTrue(ds.insert(db, APP, "", sd("{screenId:1,uid:'A',admobCode:'ad1'}")));
		ds.insert(db, APP, null, sd("{screenId:2,uid:'B'}"));
		ds.insert(db, APP, "A", sd("{screenId:3,uid:'C'}"));
		ds.insert(db, APP, "A--C", sd("{screenId:4,uid:'D'}"));
		ds.insert(db, 2, null, sd("{screenId:1,uid:'Z'}"));
		// Only this app's top-level screens are listed.
		assertEquals("[A, B]", uids(ds.getScreens(db, APP)));
		assertEquals("[D]", uids(ds.getScreens(db, APP, "A--C")));
		// The lookup uses the app and screenId; the last part of the path "A--C" has become
		// groupuid "C".
		ScreenDetails d = ds.getScreen(db, APP, 4);
		assertEquals("C", d.groupuid);
		// tblId is the row's own key and needs no app id.
		assertEquals("D", ds.getScreen(db, d.tblId).uid);
		assertEquals("ad1", ds.getScreen(db, APP, 1).admobCode);
		assertEquals("Z", ds.getScreen(db, 2, 1).uid);
		assertNull(ds.getScreen(db, APP, 99));

		d.tab_title = "New";
		d.uid = "X";
		// Only the listed columns are written, so the title changes but the uid edit is ignored.
		assertTrue(ds.update(db, APP, d, cols("tab_title")));
		ScreenDetails r = ds.getScreen(db, d.tblId);
		assertEquals("New", r.tab_title);
		assertEquals("D", r.uid);
		ScreenDetails u = sd("{uid:'C',tab_title:'Sub'}");
		u.path = "A";
		// Without a row id the row is found by uid and path: first C under A, then B at top level.
		assertTrue(ds.update(db, APP, u, cols("tab_title")));
		assertEquals("Sub", ds.getScreen(db, APP, 3).tab_title);
		u.path = null;
		u.uid = "B";
		assertTrue(ds.update(db, APP, u, cols("tab_title")));
		assertEquals("Sub", ds.getScreen(db, APP, 2).tab_title);
		u.uid = "none";
		// No screen has that uid, so the update reports false.
		assertFalse(ds.update(db, APP, u, cols("tab_title")));

		// Every screen under A is removed, nested levels included, but A itself stays.
		ds.deleteScreenChildren(db, APP, "A");
		assertNull(ds.getScreen(db, APP, 3));
		assertNull(ds.getScreen(db, APP, 4));
		assertEquals("[A, B]", uids(ds.getScreens(db, APP)));
		// A blank path here clears this app's top-level screens, while app 2's row survives.
		ds.deleteScreenChildren(db, APP, " ");
		assertEquals("[]", uids(ds.getScreens(db, APP)));
		assertNotNull(ds.getScreen(db, 2, 1));
	}

	@Test
	public void screenMetas() throws Exception {
		// A null uid stores the app-level meta, which is returned when the screen is null.
		assertTrue(ds.insertMeta(db, APP, meta(null, null, "top", null)));
		ds.insertMeta(db, APP, meta("A", null, "A", null));
		ds.insertMeta(db, APP, meta("C", "A", "A--C", null));
		assertEquals("top", ds.getScreenMeta(db, APP, null).subscreens_path);
		assertNull(ds.getScreenMeta(db, 2, null));
		ScreenDetails s = sd("{uid:'A'}");
		// Screen metas are matched by the screen's uid and path.
		assertEquals("A", ds.getScreenMeta(db, APP, s).subscreens_path);
		s.uid = "C";
		s.path = "A";
		ScreenMeta m = ds.getScreenMeta(db, APP, s);
		assertEquals("A--C", m.subscreens_path);

		// A fixed timestamp checks that the expiry survives a write and a read unchanged.
		Date exp = new Date(1700000000000L);
		m.subscreens_expire_on = exp;
		assertTrue(ds.updateMeta(db, APP, m));
		assertEquals(exp, ds.getScreenMeta(db, APP, s).subscreens_expire_on);
		// A column-limited update changes only the path and keeps the expiry set above.
		assertTrue(ds.updateMeta(db, APP, meta("C", "A", "C2", null), cols("subscreens_path")));
		m = ds.getScreenMeta(db, APP, s);
		assertEquals("C2", m.subscreens_path);
		assertEquals(exp, m.subscreens_expire_on);
		assertTrue(ds.updateMeta(db, APP, meta("A", null, "A2", null), cols("subscreens_path")));
		assertEquals("A2", ds.getScreenMeta(db, APP, sd("{uid:'A'}")).subscreens_path);
		// No meta exists for that uid, so the update reports false.
		assertFalse(ds.updateMeta(db, APP, meta("none", null, "x", null)));
	}

	@Test
	public void deletesOrphans() throws Exception {
		long day = 86400000L, now = System.currentTimeMillis();
		// Expiry dates 10 and 60 days back, in the SQL date form the tables store.
		String recent = ABDBUtils.getSqlDate(new Date(now - 10 * day)), old = ABDBUtils.getSqlDate(new Date(now - 60 * day));
		ds.insert(db, APP, null, sd("{uid:'A'}"));
		ds.insert(db, APP, "A", sd("{screenId:1}"));
		// Path G has no screen or meta behind it.
		ds.insert(db, APP, "G", sd("{screenId:2}"));
		ds.insert(db, APP, "G", sd("{screenId:3,expires_on:'" + recent + "'}"));
		ds.insert(db, APP, "G", sd("{screenId:4,expires_on:'" + old + "'}"));
		ds.insert(db, 2, "G", sd("{screenId:5}"));
		ds.insertMeta(db, APP, meta(null, null, "Q", null));
		ds.insertMeta(db, APP, meta("A", null, "A", null));
		ds.insertMeta(db, APP, meta("H", null, "H", null));
		ds.insertMeta(db, APP, meta("K", null, "K", new Date(now - 10 * day)));
		// Under A the screen is kept. Under G only the row that expired 10 days ago survives; the
		// one with no expiry and the one 60 days past are deleted, and app 2 is untouched. Among
		// metas, the app-level one and A are kept, H (no such screen) is removed, and K with its
		// 10-day-old expiry is kept.
		ds.deleteOrphanRecords(db, APP);
		assertNotNull(ds.getScreen(db, APP, 1));
		assertNull(ds.getScreen(db, APP, 2));
		assertNotNull(ds.getScreen(db, APP, 3));
		assertNull(ds.getScreen(db, APP, 4));
		assertNotNull(ds.getScreen(db, 2, 5));
		assertNotNull(ds.getScreenMeta(db, APP, null));
		assertNotNull(ds.getScreenMeta(db, APP, sd("{uid:'A'}")));
		assertNull(ds.getScreenMeta(db, APP, sd("{uid:'H'}")));
		assertNotNull(ds.getScreenMeta(db, APP, sd("{uid:'K'}")));
	}

	@Test
	public void protos() throws Exception {
		// ProtoHelper reads through the helper and keeps the components it returns in a cache.
		ProtoHelper ph = new ProtoHelper(new AppConfiguration(), h);
		assertTrue(ph.saveProtoJsonToDb(db, "[{title:'Card',type:'card',items:[{a:1},{a:2}]},"
				+ "{title:'Bad',type:' '},{type:'x'},{title:'List',type:'list'}]"));
		assertEquals(1, ph.getProtoComponentCount()); // highest seq of the two valid ones
		// The stored type 'card' is found when asked for as "CARD".
		ProtoComponent c = ph.getProtoComponent("Card", "CARD");
		assertEquals(2, c.protoItems.size());
		// Items keep their order and their raw JSON.
		assertEquals("{\"a\":2}", c.protoItems.get(1).json);
		assertNull(ph.getProtoComponent("Bad", " "));
		// Unparseable or empty input is refused.
		assertFalse(ph.saveProtoJsonToDb(db, "not json"));
		assertFalse(ph.saveProtoJsonToDb(db, ""));
		assertNotNull(ph.getProtoComponent("List", "list"));
		// The stored set is replaced, so Card is no longer in the database.
		assertTrue(ph.saveProtoJsonToDb(db, "[{title:'List',type:'list'}]"));
		// Card still comes back, as the same object, from the cache under the exact title and type
		// used before.
		assertSame(c, ph.getProtoComponent("Card", "CARD")); // cached
		// A different spelling of the type misses the cache and finds nothing stored.
		assertNull(ph.getProtoComponent("Card", "card"));
		ph.clearCache();
		// With the cache cleared, the lookup goes to the database and finds nothing.
		assertNull(ph.getProtoComponent("Card", "CARD"));
	}

	@Test
	public void failedProtoSaveRollsBack() throws Exception {
		AppConfiguration cfg = new AppConfiguration();
		ProtoHelper ph = new ProtoHelper(cfg, h);
		// A first save puts Card in place with one item.
		ph.saveProtoJsonToDb(db, "[{title:'Card',type:'card',items:[{a:1}]}]");
		ArrayList<ProtoComponent> l = new ArrayList<>();
		l.add(new ProtoComponent(new JSONObject("{title:'New',type:'new'}")));
		l.add(new ProtoComponent(new JSONObject("{type:'x'}"))); // title is NOT NULL
		// The second component breaks a NOT NULL column, so the whole save is undone: New is
		// absent and Card still has its single item.
		assertFalse(new ProtoDatasource(cfg).saveProtos(db, l));
		assertNull(ph.getProtoComponent("New", "new"));
		assertEquals(1, ph.getProtoComponent("Card", "card").protoItems.size());
	}

	private static ScreenDetails sd(String json) throws Exception {
		// org.json accepts the relaxed form used here, with unquoted keys and single quotes.
		return new ScreenDetails(new JSONObject(json));
	}

	private static ScreenMeta meta(String uid, String path, String sub, Date exp) {
		ScreenMeta m = new ScreenMeta();
		m.uid = uid;
		m.path = path;
		m.subscreens_path = sub;
		m.subscreens_expire_on = exp;
		return m;
	}

	private static ArrayList<String> cols(String... c) {
		return new ArrayList<>(Arrays.asList(c));
	}

	private static String uids(Cursor c) {
		ArrayList<String> l = new ArrayList<>();
		// Assumes the cursor already sits on its first row; an empty cursor is past the end at
		// once. The cursor is closed afterwards.
		for (; !c.isAfterLast(); c.moveToNext()) l.add(new ScreenDetails(c).uid);
		c.close();
		return l.toString();
	}

	private static String tables(SQLiteDatabase d) {
		// Android's metadata table and SQLite's autoincrement table are left out and the names
		// sorted, so the result can be compared with TABLES.
		Cursor c = d.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN"
				+ " ('android_metadata','sqlite_sequence') ORDER BY name", null);
		ArrayList<String> l = new ArrayList<>();
		while (c.moveToNext()) l.add(c.getString(0));
		c.close();
		return l.toString();
	}
}
