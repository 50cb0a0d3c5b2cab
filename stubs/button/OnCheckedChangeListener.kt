// Stand-in for the outside widget library's listener of CheckButton.
package button

interface OnCheckedChangeListener
{
    fun onCheckedChanged(isChecked: Boolean)
}
