package cn.pelraria.app.data

/**
 * The status decides retrying. 0 lets ApiClient try the next address, and any other value stops
 * it.
 */
class ApiException(
    /** HTTP 状态码；0 表示连网/解析层错误 */
    val status: Int,
    message: String
) : Exception(message)
