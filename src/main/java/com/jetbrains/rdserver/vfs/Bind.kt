package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId
import java.util.concurrent.ConcurrentHashMap

private val FILE_IDS = Key.create<ConcurrentHashMap<VirtualFile, RdFileId>>("rdserver.vfs.fileIds")

/** The id of this file on the client of [session]: given once, on first use, the same after. */
fun VirtualFile.bind(session: ClientAppSession): RdFileId {
  val ids = synchronized(session) { FILE_IDS.get(session) ?: ConcurrentHashMap<VirtualFile, RdFileId>().also { FILE_IDS.set(session, it) } }
  return ids.computeIfAbsent(this) { RdFileId(ids.size + 1) }
}

@JvmName("bindFile")
fun bind(file: VirtualFile, session: ClientAppSession): RdFileId = file.bind(session)
