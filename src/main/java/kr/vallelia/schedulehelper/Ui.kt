/*
 * View-building helpers shared by the activities: a color palette, plus Context and Activity
 * extensions that create styled text, buttons, fields and cards sized in dp. page() replaces the
 * activity's content with a header and a scrolling body, and returns the body. card() and
 * addFull() stack full-width children into that body. bottomBar() climbs from the body to page()'s
 * outer column, so it must be called after page() with the layout page() returned.
 */
package kr.vallelia.schedulehelper

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** 화면 공통 색. */
object Ui {
    val TEXT = 0xFF1B1F24.toInt()
    val SUB = 0xFF6B7280.toInt()
    val PRIMARY = 0xFF2563EB.toInt()
    val DANGER = 0xFFDC2626.toInt()
    val FIELD = 0xFFF3F4F6.toInt()
    val LINE = 0xFFE5E7EB.toInt()

    // 일정 분류별 색 (알 수 없는 분류는 '기타' 색)
    fun categoryColor(cat: String): Int = when (cat) {
        "미팅" -> 0xFF3B82F6.toInt()
        "납품" -> 0xFF10B981.toInt()
        "A/S" -> 0xFFF59E0B.toInt()
        "할일" -> 0xFF8B5CF6.toInt()
        else -> 0xFF9CA3AF.toInt()
    }
}

/**
 * Rounds to the nearest pixel. For example, at density 2.75, 16 dp gives 44 px.
 */
fun Context.dp(n: Int): Int = Math.round(n * resources.displayMetrics.density)

// 둥근 배경 (테두리 색은 있을 때만)
fun Context.rounded(color: Int, radiusDp: Int, strokeColor: Int? = null) = GradientDrawable().apply {
    setColor(color); cornerRadius = dp(radiusDp).toFloat()
    // The 1 dp border is added only when a stroke color is given.
    strokeColor?.let { setStroke(dp(1), it) }
}

fun Context.text(s: String, sizeSp: Float, color: Int = Ui.TEXT, bold: Boolean = false, top: Int = 0) =
    TextView(this).apply {
        text = s; textSize = sizeSp; setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        // The top gap is given in dp and applied as top padding, not as a margin.
        setPadding(0, dp(top), 0, 0)
    }

fun Context.btn(label: String, style: BtnStyle = BtnStyle.PRIMARY, onClick: () -> Unit) = TextView(this).apply {
    text = label; textSize = 15.5f; gravity = Gravity.CENTER
    setTypeface(typeface, Typeface.BOLD)
    setPadding(dp(14), dp(13), dp(14), dp(13))
    // Each style sets a background and text color pair. Only SECONDARY also gets a border, on the
    // next step.
    val (bg, fg) = when (style) {
        BtnStyle.PRIMARY -> Ui.PRIMARY to Color.WHITE
        BtnStyle.SECONDARY -> Ui.FIELD to Ui.TEXT
        BtnStyle.DANGER -> Ui.DANGER to Color.WHITE
        BtnStyle.TEXT -> Color.TRANSPARENT to Ui.SUB
    }
    background = rounded(bg, 12, if (style == BtnStyle.SECONDARY) Ui.LINE else null)
    setTextColor(fg)
    setOnClickListener { onClick() }
}

// 두 뷰를 같은 너비로 나란히
fun Context.row(a: View, b: View) = LinearLayout(this).apply {
    // Width 0 with weight 1 on both views splits the row into equal halves. -2 is WRAP_CONTENT.
    addView(a, LinearLayout.LayoutParams(0, -2, 1f))
    addView(b, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(8) })
}

fun Context.field(value: String, hint: String, multiLine: Boolean) = EditText(this).apply {
    setText(value); this.hint = hint; textSize = 15f; setTextColor(Ui.TEXT)
    background = rounded(Ui.FIELD, 12, Ui.LINE)
    setPadding(dp(14), dp(12), dp(14), dp(12))
    // Multi-line fields start text at the top left. All other fields are limited to a single line.
    if (multiLine) {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        gravity = Gravity.TOP or Gravity.START
    } else isSingleLine = true
}

/**
 * The label uses bold 13 sp SUB text, with extra padding above it to separate it from the previous
 * field.
 */
fun Context.fieldLabel(label: String) = text(label, 13f, Ui.SUB, true).apply { setPadding(dp(2), dp(10), 0, dp(4)) }

// 제목·설명이 있는 흰 카드를 parent 에 붙여 돌려준다
fun Context.card(parent: LinearLayout, title: String? = null, desc: String? = null): LinearLayout {
    val c = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(Color.WHITE, 16, Ui.LINE)
        setPadding(dp(16), dp(16), dp(16), dp(16))
    }
    title?.let { c.addView(text(it, 16.5f, Ui.TEXT, true)) }
    desc?.let { c.addView(text(it, 13.5f, Ui.SUB, top = 4)) }
    // Every card is added full width with a 12 dp top gap, in the order the cards are created.
    parent.addFull(c, 12)
    return c
}

fun Context.addFull(parent: LinearLayout, view: View, topDp: Int = 0) = parent.addFull(view, topDp)

/**
 * -1 is MATCH_PARENT for the width and -2 is WRAP_CONTENT for the height.
 */
fun LinearLayout.addFull(view: View, topDp: Int = 0) =
    addView(view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(topDp) })

/** 머리(뒤로·제목·설명) + 스크롤 본문 화면을 깔고 본문을 돌려준다. */
fun Activity.page(title: String, subtitle: String, back: Boolean): LinearLayout {
    val outer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.FIELD) }
    val head = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(Color.WHITE)
        setPadding(dp(16), dp(12), dp(16), dp(12))
    }
    // The arrow finishes the activity.
    if (back) head.addView(text("←", 22f).apply { setPadding(0, 0, dp(14), 0); setOnClickListener { finish() } })
    val titles = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    titles.addView(text(title, 20f, Ui.TEXT, true))
    if (subtitle.isNotEmpty()) titles.addView(text(subtitle, 13f, Ui.SUB, top = 2))
    head.addView(titles, LinearLayout.LayoutParams(0, -2, 1f))
    outer.addView(head)
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(24))
    }
    // Height 0 with weight 1 lets the scroll view take all the space left in the column. A bar
    // added later therefore stays fixed below it.
    outer.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
    // Replacing the content view is how each call to show() in MainActivity redraws the whole
    // screen.
    setContentView(outer)
    return body
}

/** page 의 스크롤 본문 아래에 고정되는 버튼 줄. */
fun Activity.bottomBar(root: LinearLayout, vararg buttons: View) {
    // root.parent is the ScrollView and its parent is page()'s outer column, so the bar is added
    // under the scroll area. Any other layout passed as root fails these casts.
    val bar = LinearLayout(this).apply {
        setBackgroundColor(Color.WHITE); setPadding(dp(12), dp(8), dp(12), dp(10))
    }
    buttons.forEachIndexed { i, b ->
        bar.addView(b, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) leftMargin = dp(8) })
    }
    ((root.parent as View).parent as LinearLayout).addView(bar)
}
