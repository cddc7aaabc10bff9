/*
 * Wraps a spinner's item-selected callback so the lambda receives only the chosen position;
 * clearing the selection does nothing.
 */
package kr.vallelia.schedulehelper

// 스피너 선택 리스너
internal class OnPickListener(private val onPick: (Int) -> Unit) :
    android.widget.AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: android.widget.AdapterView<*>?, view: android.view.View?, pos: Int, id: Long
    ) { onPick(pos) }
    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
}
