package json

import java.io.IOException

class RuntimeIoException(cause: IOException) : RuntimeException(cause)
