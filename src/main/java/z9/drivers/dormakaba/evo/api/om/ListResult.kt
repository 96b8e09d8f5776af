package z9.drivers.dormakaba.evo.api.om

/**
 * One page of a list; next is the cursor of the following page, or null on the last.
 */
data class ListResult<T>(
	val items: List<T>,
	val next: String?,
)
