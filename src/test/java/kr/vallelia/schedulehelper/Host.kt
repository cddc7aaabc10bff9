/*
 * Stands in for the phone and the server in Robolectric tests. It starts a stub server process
 * once, and after each Application is created it installs the manifest providers, reports a
 * validated network and grants permissions. After each test it clears the static WorkManager and
 * androidx.startup singletons. The top-level helpers find views by text, list views by type and
 * click them. HostTest ties the pieces together: startServer then boot before each test, reset
 * after it. FakeCalendar and FakeMedia are in-memory content providers for the calendar and for
 * audio media.
 */
package kr.vallelia.schedulehelper

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * 테스트·시작용 호스트: 서버 대역(stubs/Server.java)을 띄우고, 휴대폰이 하던 몫
 * (매니페스트의 프로바이더 설치, 검증된 네트워크, 권한, 캘린더·미디어 프로바이더)만 대신한다.
 */
object Host {
    /**
     * The stub process started by this JVM; it is null when no stub was started here or when
     * another JVM's stub was reused.
     */
    private var server: Process? = null

    /**
     * Synchronized so that two callers cannot start two stubs.
     */
    @Synchronized fun startServer(vararg props: String) {
        if (server?.isAlive == true) return
        // 이미 떠 있는 서버 대역(다른 JVM)이 있으면 그것을 쓴다
        if (runCatching { java.net.Socket("127.0.0.1", 443).close() }.isSuccess) return
        // Launches the single-file source Server.java with the given -D properties, with stderr
        // merged into stdout.
        val p = ProcessBuilder(listOf("java") + props + "stubs/Server.java").redirectErrorStream(true).start()
        val r = p.inputStream.bufferedReader()
        // Blocks until a line starts with "stub listening"; if the stream ends first, the process
        // died and this throws.
        while (true) if ((r.readLine() ?: error("서버 대역이 뜨지 않았습니다")).startsWith("stub listening")) break
        // The rest of the output is echoed on a daemon thread so the pipe keeps draining without
        // keeping the JVM alive.
        Thread { r.forEachLine { println("[stub] $it") } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        server = p
    }

    /** App 이 만들어진 뒤 휴대폰이 하는 일: 프로바이더 설치·네트워크 연결·권한. */
    fun boot(vararg grants: String): Application {
        // Reports the active network as having internet and validated capabilities, so code that
        // checks connectivity treats the device as online.
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Installs androidx.startup's InitializationProvider under its manifest authority, so
        // startup initializers such as WorkManager run as they would on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        Robolectric.setupContentProvider(FileProvider::class.java)
        // POST_NOTIFICATIONS is always granted; tests add more through grants().
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, *grants)
        return app
    }

    fun reset() {
        // Drops the WorkManager delegate and, by reflection, the static default WorkManager and
        // the AppInitializer instance, so the next test's Application builds fresh ones.
        WorkManagerImpl.setDelegate(null)
        // 다음 테스트의 앱으로 WorkManager·androidx.startup 을 새로 만들게 한다
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Cleared so a confirm screen that was left shown in one test does not carry into the
        // next.
        ConfirmActivity.visibleId = null
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** 메인 루퍼를 돌리며 조건을 기다린다 (워커·서버 호출은 다른 스레드). */
    fun waitUntil(what: String, sec: Int = 30, cond: () -> Boolean) {
        // With the default of 30 seconds the deadline is now plus 30,000 ms; each retry idles the
        // main looper and sleeps 40 ms, and the deadline check throws an IllegalStateException
        // naming the condition.
        val end = System.currentTimeMillis() + sec * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "기다리다 시간 초과: $what" }
            idle(); Thread.sleep(40)
        }
    }

    /** 서버 대역의 로그인 주소(기본: 앱이 state 를 붙인 것)가 돌려보내는 딥링크. */
    fun signInLink(url: String = Prefs(RuntimeEnvironment.getApplication()).loginUrl()): Uri {
        // Redirects are turned off so the Location header, which holds the deep link, can be read
        // directly.
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return Uri.parse(c.getHeaderField("Location")).also { c.disconnect() }
    }

    /**
     * Opens LoginActivity with the deep link and treats login as done once the cached calendar
     * list is non-empty.
     */
    fun login(app: Application, link: Uri = signInLink()) {
        Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        waitUntil("캘린더 목록") { Prefs(app).cachedCalendars.length() > 0 }
    }

    /**
     * A plain GET against the stub host that returns the body as text; tests use it to read
     * /store.
     */
    fun stubGet(path: String): String = URL("https://app.example$path").readText()

    /**
     * Returns every notification posted through the shadow NotificationManager, including those
     * already replaced.
     */
    fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
}

/** 화면에서 그 글자를 가진 마지막 뷰(제목과 같으면 버튼 쪽)를 누른다. */
fun tap(root: View, label: String) {
    // Depth-first search that visits children last to first, so when several views share the label
    // the last one in tree order is clicked; Buttons match because they are TextViews.
    fun find(v: View): View? = when {
        v is TextView && v.text.toString() == label -> v
        v is ViewGroup -> (v.childCount - 1 downTo 0).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    // Throws if nothing has the label; idle() then runs work the click posted.
    checkNotNull(find(root)) { "누를 것이 없습니다: $label" }.performClick()
    Host.idle()
}

fun tap(a: Activity, label: String) = tap(a.window.decorView, label)

/** 화면의 뷰들을 나무 순서로 (그 종류만). */
fun viewTree(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viewTree(g.getChildAt(it)) } } ?: listOf())
/**
 * Returns views of type T in preorder from the decor view, so index 0 is the first one in layout
 * order.
 */
inline fun <reified T : View> views(a: Activity): List<T> = viewTree(a.window.decorView).filterIsInstance<T>()
fun screen(a: Activity) = screenText(a.window.decorView)

/** Robolectric 위의 테스트 공통: 서버 대역을 띄우고, 끝나면 WorkManager 등 정적 상태를 지운다. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    lateinit var app: Application

    // The server starts before boot so that anything boot triggers can already reach the stub.
    @Before fun up() { Host.startServer(*serverProps()); app = Host.boot(*grants()) }
    @After fun down() = Host.reset()
    open fun grants() = arrayOf<String>()
    // 서버 대역 설정: 테스트에서는 더 새 버전을 내놓는다
    open fun serverProps() = arrayOf("-DversionCode=2", "-DversionName=1.1")
    // Blocks on the future to get the work list for the unique name; it is empty if nothing was
    // ever enqueued under that name.
    fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
}

/** 휴대폰 캘린더 프로바이더 대역 (Calendars·Events·Reminders 표, 메모리 SQLite). */
class FakeCalendar : ContentProvider() {
    lateinit var db: SQLiteDatabase
    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // Column names follow CalendarContract. Access level 700 is CalendarContract's owner
        // level, and visible defaults to 1.
        db.execSQL("CREATE TABLE Calendars(_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT, account_type TEXT, calendar_color INTEGER, calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1)")
        db.execSQL("CREATE TABLE Events(_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventTimezone TEXT, hasAlarm INTEGER, deleted INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE Reminders(_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)")
        return true
    }
    private fun table(u: Uri) = u.pathSegments[0].replaceFirstChar { it.uppercase() }
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        db.query(table(u), p, s, a, null, null, o)
    /**
     * The new row id is appended to the Uri; if the SQLite insert fails it returns -1 and that is
     * appended instead.
     */
    override fun insert(u: Uri, v: ContentValues?): Uri = Uri.withAppendedPath(u, db.insert(table(u), null, v).toString())
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = db.update(table(u), v, s, a)
    override fun delete(u: Uri, s: String?, a: Array<String>?) = db.delete(table(u), s, a)
    override fun getType(u: Uri): String? = null

    companion object {
        fun install(vararg cals: Pair<String, String>): FakeCalendar =
            Robolectric.setupContentProvider(FakeCalendar::class.java, "com.android.calendar").apply {
                cals.forEach { (name, type) -> db.insert("Calendars", null, ContentValues().apply {
                    put("calendar_displayName", name); put("account_name", "me"); put("account_type", type) }) }
            }
    }
}

/** MediaStore 오디오 대역: 넣어 둔 녹음 파일을 목록과 파일로 돌려준다. */
class FakeMedia : ContentProvider() {
    /**
     * The list index decides the media id: files[0] is id 1.
     */
    val files = mutableListOf<Pair<File, String>>()   // 파일, 상대 경로
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        // Row values are filled by position, so the projection must list, in order, id, name, mime
        // type, date added, size and relative path.
        val c = MatrixCursor(p)
        files.forEachIndexed { i, (f, path) ->
            val added = f.lastModified() / 1000
            // Requires a first selection argument in seconds; a file is listed only when
            // lastModified/1000 is strictly greater, so lastModified 5,500 ms gives 5 and a
            // threshold of 5 drops it.
            if (added > a!![0].toLong()) c.addRow(arrayOf(i + 1L, f.name, "audio/mp4", added, f.length(), path))
        }
        return c
    }
    override fun openFile(u: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[u.lastPathSegment!!.toInt() - 1].first, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun getType(u: Uri): String? = null

    companion object {
        /**
         * Registered under the "media" authority, the same authority MediaStore uses.
         */
        fun install(): FakeMedia = Robolectric.setupContentProvider(FakeMedia::class.java, "media")
    }
}
