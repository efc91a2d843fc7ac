/*
 * Saves and restores one Serializable value with Java object streams, either to a named private
 * file in the app's files directory or through a given stream. The file overloads open the file
 * and delegate to the stream overloads. Each use block closes its stream when done, even on
 * failure.
 */
package com.elrifen.impl

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.io.Serializable

internal class ObjectSerializer<T: Serializable> {

    fun restore(filename: String, context: Context): T? {
        val file = File(context.filesDir, filename)
        // A missing or unreadable file returns null instead of throwing. Read or class errors from
        // deserialization still propagate.
        if (!file.canRead()) {
            return null
        }
        FileInputStream(file).use {
            return restore(it)
        }
    }

    fun save(`object`: T, filename: String?, context: Context) {
        // A private file, which replaces any existing one.
        context.openFileOutput(filename, Context.MODE_PRIVATE).use {
            save(`object`, it)
        }
    }

    fun save(`object`: T, stream: OutputStream?) {
        ObjectOutputStream(stream).use {
            it.writeObject(`object`)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun restore(stream: InputStream?): T {
        ObjectInputStream(stream).use {
            // The cast to the erased T does not check the type here. A mismatched object fails
            // only later, where the caller uses it as a concrete type.
            return it.readObject() as T
        }
    }
}
