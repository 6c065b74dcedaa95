/*
 * Parses one "type:value" text entry into a type and a value, cutting the value at a "/" when one
 * comes after the colon.
 */
package com.welvobex.bilimonble

class cValueInfo {
    var isChecked = false
    var IsUpdated = false
    /**
     * This stays false when there is no colon, or when a "/" comes before the colon; checkValid
     * reports it.
     */
    private var isValid = false
    var valueType = ""
        private set
    var value = ""
        private set

    constructor(valueString: String) {
        val startPos = valueString.indexOf(":")
        if (startPos >= 0) {
            val endPos = valueString.indexOf("/")
            val sType = valueString.substring(0, startPos)
            var sValue: String
            if (endPos < 0) //더 이상 데이터가 없다면
                sValue = valueString.substring(startPos + 1)
            else if (endPos < startPos)
                // For example, "a/b:c" has "/" at index 1, before ":" at index 3, so the entry
                // stays empty and invalid.
                return
            else
                sValue = valueString.substring(startPos + 1, endPos)
            valueType = sType
            value = sValue
            isValid = true
        }
    }

    fun checkValid(): Boolean {
        return isValid
    }
}
