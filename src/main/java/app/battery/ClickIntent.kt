package app.battery

// クリック時のリソース ID とアクション
data class ClickIntent(val resId: Int, val action: String)
