/*
 * Turns a numeric id into a JSON object string: 42 becomes {"id":42}.
 */
package com.renvotia.app.data.api

internal object FetchNeteaseCoversCParam : (Long) -> CharSequence {
            override fun invoke(id: Long): CharSequence = "{\"id\":$id}"
        }
