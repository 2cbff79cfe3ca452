package com.quadarix.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** The SDK's URL templates, as the sync, gateway and live-data URLs use them. */
class SdkUriTemplateTest {

    @Test
    fun placeholdersTakeTheirValuesAsGivenAndUnknownOnesStay() {
        val template = MPUriTemplate("https://sync.example/{solutionId}/locations?solutionId={solutionId}&lr={lang}&since={since}")
        assertEquals(
            "https://sync.example/abc/locations?solutionId=abc&lr=it&since={since}",
            template.generate(mapOf("solutionId" to "abc", "lang" to "it", "unused" to "x")),
        )
        // Values go in literally: no regex group references, no encoding.
        template.setTemplate("https://state.example/?topic={topic}")
        assertEquals("https://state.example/?topic=a%2Fb\$1\\c", template.generate(mapOf("topic" to "a%2Fb\$1\\c")))
    }
}
