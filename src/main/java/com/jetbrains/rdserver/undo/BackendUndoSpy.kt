/*
 * Mirrors this project's undo bookkeeping to every remote client session as patch items. When a
 * command starts, an accumulating patch session is opened for each client and a start descriptor
 * is pushed. Undoable actions added during the command push an action update with the client file
 * ids of the affected documents. When the command finishes, update and finish descriptors are
 * pushed and the session is closed. Every item goes into the engine's current change scope, and
 * engine labels are built from strings produced by the companion's decoder.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.RdCmdGroupId
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdTrnspGroupId
import com.jetbrains.rd.ide.model.RdUndoGroupId
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendPatchEngineHost
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
class BackendUndoSpy(private val project: Project) : UndoSpy {

    /**
     * Callbacks for other projects are ignored. When backend-first undo is enabled, callbacks
     * raised during an undo or redo are also dropped, before any session is opened.
     */
    override fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy) {
        if (this.project != project) return
        if (isUndoRedoBackendFirstInProgress()) return
        // A null command name becomes an empty string, so the concatenations below never contain
        // the text "null".
        val commandName = CommandProcessor.getInstance().currentCommandName ?: ""
        withStartSession(decodeString(-917358930 + 47650, -917358930 + 49685, 108156783761318L.toInt()) + commandName) { clientAppSession ->
            val rdProjectId= getOrCreateRdProjectId(project)
            // A transparent action in progress gives the start descriptor a transparent group.
            // Otherwise the group stays null here and is resolved at finish time by getGroupId
            // from the real group object.
            val isTransparent = CommandProcessor.getInstance().isUndoTransparentActionInProgress
            val groupId = if (isTransparent) RdTrnspGroupId() else null

            val descriptor = RdPatchCmdDescriptorStart(decodeString(-2091352920 + 46802, 2091352920 - 56691, 121180298597380L.toInt()) + commandName, groupId, rdProjectId)
            pushChange(clientAppSession, RdCmdItem(descriptor))
        }
    }

    /**
     * Reaches only clients whose engine already has a current session. Each one gets an update
     * descriptor with the resolved group, then a finish descriptor. withCloseSession closes the
     * engine session right after this block returns.
     */
    override fun commandFinished(project: Project?, commandName: String?, commandGroupId: Any?, isTransparent: Boolean) {
        if (this.project != project) return
        if (isUndoRedoBackendFirstInProgress()) return
        val currentCommandName = CommandProcessor.getInstance().currentCommandName
        withCloseSession(decodeString(-817745730 - 24813, 817745730 + 37907, 135442611447968L.toInt()) + currentCommandName) { clientAppSession ->
            val descriptor = RdPatchCmdDescriptorUpdate(decodeString(-1112260020 + 30998, -1112260020 + 35176, 113658831789082L.toInt()) + commandName, getGroupId(clientAppSession, commandGroupId, isTransparent), getOrCreateRdProjectId(project))
            pushChange(clientAppSession,  RdCmdItem(descriptor))
            // Finish must follow the update inside the block, because the session is closed as
            // soon as the block ends.
            val finishItem = RdPatchCmdDescriptorFinish(getOrCreateRdProjectId(project))
            pushChange(clientAppSession, RdCmdItem(finishItem))
        }
    }

    /**
     * Delegates to BackendUndoManager. A null result means the document has no file id for that
     * client, and callers drop it.
     */
    private fun getFileId(clientAppSession: ClientAppSession, docRef: DocumentReference): RdFileId? {
        return undoManager().getFileId(clientAppSession, docRef)
    }

    /**
     * Transparency overrides any group object. The two editor group constants are matched by
     * identity, and after that the runtime type of the group decides. For example, the String "x"
     * becomes RdStringGroupId("x"), the Int 5 becomes RdIntGroupId(5), and a DocCommandGroupId or
     * an unrecognised type yields null.
     */
    private fun getGroupId(clientAppSession: ClientAppSession, commandGroupId: Any?, isTransparent: Boolean): RdCmdGroupId? {
        if (isTransparent) {
            return RdTrnspGroupId()
        } else if ((commandGroupId === EditorActionUtil.EDIT_COMMAND_GROUP)) {
            return RdEdtGroupId()
        } else if ((commandGroupId === EditorActionUtil.DELETE_COMMAND_GROUP)) {
            return RdDelGroupId()
        }
        when(commandGroupId) {
            is DocCommandGroupId -> {
                return null
            }

            is String -> {
                return RdStringGroupId(commandGroupId)
            }

            is Int -> {
                return RdIntGroupId(commandGroupId)
            }

            is Document -> {
                // A Document used as a group object becomes a per-file group, or null if it cannot
                // be bound.
                return getDocumentGroupId(clientAppSession, commandGroupId)
            }
            else -> {
                return null
            }
        }
    }

    /**
     * Looks up the document's virtual file, then binds it to the client session. Null comes back
     * when the document has no backing file or when binding gives no id.
     */
    private fun getDocumentGroupId(clientAppSession: ClientAppSession, document: Document): RdDocGroupId? {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return null
        val rdfileId = bind(file, clientAppSession)
        if (rdfileId != null) {
            return RdDocGroupId(rdfileId)
        }
        return null
    }

    /**
     * Sent only to clients with an open engine session. A null affectedDocuments list is passed on
     * as null. A non-null list in which no document maps to a file id is skipped entirely. For
     * example, with two affected documents and neither bound, nothing is pushed; with one of them
     * bound, a one-element list is sent.
     */
    override fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType) {
        if (this.project != project) return
        if (isUndoRedoBackendFirstInProgress()) return

        withSession { clientAppSession ->
            val affectedDocs = action.affectedDocuments?.mapNotNull { getFileId(clientAppSession, it!!) }?.toList()
            if (affectedDocs != null && affectedDocs.isEmpty()) return@withSession

            // The action type is sent as its toString text.
            val actionType = type.toString()
            val isGlobal = action.isGlobal
            val rdProjectId = getOrCreateRdProjectId(project)
            val patchItem = RdPatchUndoableActionUpdate(actionType, affectedDocs, isGlobal, rdProjectId)
            pushChange(clientAppSession,  RdCmdItem(patchItem))
        }
    }

    /**
     * Nothing is sent when the command merger is flushed.
     */
    override fun commandMergerFlushed(project: Project?) {
    }

    /**
     * Runs only when backend-first undo is supported, and not while the undo manager is handling a
     * frontend request. It reports the undo or redo as an empty command: a start descriptor
     * carrying an undo group, an immediate finish, and then a close.
     */
    override fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean) {
        if (this.project != project) return
        if (!isBackendFirstUndoSupported()) return
        // requests that are being processed from the frontend are skipped
        if (undoManager().isFrontendRequestProcessing()) return
        // here pretty whacky conditions, we have chosen convention -> if editor param is NOT null
        // then undo or redo was activated from editor, otherwise undo or redo was activated from monster menu or shortcuts
        val textEditor = editor as? TextEditor
        // The file id is the text control id of the editor, when the editor is a TextEditor.
        val fileId = textEditor?.editor?.let { BackendEditorHost.getTextControlId(it) }
        // An editor that cannot be resolved to a text control id suppresses the report. A null
        // editor continues with a null file id.
        if (editor != null && fileId == null) {
            return
        }

        val rdProjectId = getOrCreateRdProjectId(project)

        // Opens a session for every remote client, whether or not one is already open, and pushes
        // the start/finish pair into it.
        withStartSession(decodeString(-30015030 + 49519, -30015030 + 41494, 119352876147787L.toInt())) { clientAppSession ->
            val groupId = RdUndoGroupId(fileId, isUndo)

            val startItem = RdPatchCmdDescriptorStart("", groupId, rdProjectId)
            pushChange(clientAppSession,  RdCmdItem(startItem))

            val finishItem = RdPatchCmdDescriptorFinish(rdProjectId)
            pushChange(clientAppSession,  RdCmdItem(finishItem))
        }
        // The block is empty because the pair was already pushed. Closing here ends the session
        // that was just opened for clients where it is still current.
        withCloseSession(decodeString(-30015030 + 49518, 30015030 - 63535, 119352876147787L.toInt())) {}
    }

    /**
     * Runs block inside a coroutine on the client's patch engine host scope, using the EDT
     * dispatcher and the client id context. CoroutineStart.UNDISPATCHED starts the body at once on
     * the calling thread and runs it up to its first suspension. The label combines a decoded
     * prefix, the name and the client id.
     */
    private fun withStartSession(name: String, block: (clientAppSession: ClientAppSession) -> Unit) {
        withSession(true) { clientAppSession ->
            val commandDetails = decodeString(-894814890 + 42134, 894814890 - 35039, 77756982705814L.toInt()) + name +
                                 decodeString(-894814890 + 42135, 894814890 - 28982, 77756982705814L.toInt()) + clientAppSession.clientId
            @Suppress("UnstableApiUsage")
            BackendPatchEngineHost.getInstance(clientAppSession).scope.launch(Dispatchers.EDT + ClientId.coroutineContext(), CoroutineStart.UNDISPATCHED) {
                // The accumulating session is opened before block runs, because pushChange writes
                // into the engine's current change scope.
                val token = getEngine(clientAppSession).openAccumulatingSession(true, commandDetails, clientAppSession)
                block(clientAppSession)
                // Lifetime.using ends the lifetime when the lambda exits, which also ends the
                // global markup suppression registered inside it.
                Lifetime.using { lifetime ->
                    val beSuppressor = BackendMarkupSuppressors.getInstance(clientAppSession).globalSuppressor
                    beSuppressor.suppress(lifetime, commandDetails)
                    // Suspends until the session reports completion, so markup stays suppressed
                    // for the whole session.
                    token.session.awaitCompleted()
                }
            }
        }
    }

    /**
     * Runs block first, then closes the engine's current session. Through withSession's default,
     * this reaches only clients that have a current session.
     */
    private fun withCloseSession(name: String, block: (clientAppSession: ClientAppSession) -> Unit) {
        withSession { clientAppSession ->
            block(clientAppSession)
            getEngine(clientAppSession).closeCurrentSession(decodeString(242872710 + 63361, 243003780 - 64452, 20907657858659L.toInt()) + name +
                                                            decodeString(242872710 + 63360, -242872710 - 55546, 20907657858659L.toInt()) + clientAppSession.clientId)
        }
    }

    /**
     * Visits every remote client app session. With isStart, block runs for each of them.
     * Otherwise, clients whose engine has no current session are skipped, so updates and closes go
     * only where a session is open.
     */
    private fun withSession(isStart: Boolean = false, block: (clientAppSession: ClientAppSession) -> Unit) {
        @Suppress("UnstableApiUsage")
        val app = getApplication()
        ClientSessionsUtil.forEachSession(app, ClientKind.REMOTE) session@{ clientAppSession ->
            if (isStart) {
                block(clientAppSession)
            } else {
                val engine = getEngine(clientAppSession)
                engine.currentSession ?: return@session
                block(clientAppSession)
            }
        }
    }

    /**
     * Items are appended in call order, and that order is the order the client receives them.
     */
    private fun pushChange(clientAppSession: ClientAppSession, patchItem: RdPatchItem) {
        getEngine(clientAppSession).currentChangeScope.pushChange(patchItem)
    }


    /**
     * The cast requires the project's UndoManager to be a BackendUndoManager; any other
     * implementation throws ClassCastException.
     */
    private fun undoManager(): BackendUndoManager {
        return UndoManager.getInstance(project) as BackendUndoManager
    }

    /**
     * Fixed to false. It gates undoRedoPerformed and isUndoRedoBackendFirstInProgress.
     */
    private fun isBackendFirstUndoSupported() = false

    /**
     * True only when backend-first undo is supported and an undo or redo is running. While the
     * switch is off, it returns false without querying the undo manager.
     */
    private fun isUndoRedoBackendFirstInProgress(): Boolean {
        if (!isBackendFirstUndoSupported()) return false
        if (undoManager().isUndoInProgress) return true
        if (undoManager().isRedoInProgress) return true
        return false
    }

    /**
     * Holds a two-stage string decoder. unpackStrings fills encodedStrings when the companion is
     * initialised, and decodeString turns its three arguments into a slot index and returns the
     * decoded, cached text for that slot.
     */
    companion object {
        // XOR masks of the first decoding stage, chosen by character position modulo 7
        private val STAGE_ONE_MASKS = intArrayOf(71, 12, 90, 117, 61, 95, 8)

        // Key table of the second decoding stage, indexed by the low byte of the first encoded character
        private val STAGE_TWO_TABLE = intArrayOf(
            156, 181, 53, 12, 69, 194, 22, 103, 78, 189, 190, 207, 130, 145, 62, 203,
            35, 185, 146, 241, 93, 126, 123, 236, 21, 31, 36, 248, 172, 82, 173, 40,
            86, 65, 109, 131, 206, 59, 183, 222, 58, 233, 80, 16, 163, 254, 57, 143,
            47, 176, 133, 192, 71, 114, 162, 79, 84, 100, 68, 44, 200, 50, 217, 228,
            48, 243, 168, 56, 197, 208, 41, 117, 90, 6, 8, 242, 152, 27, 10, 61,
            39, 230, 101, 3, 170, 18, 225, 246, 132, 104, 88, 115, 119, 180, 51, 11,
            46, 24, 136, 227, 113, 234, 38, 210, 43, 220, 213, 201, 249, 255, 15, 247,
            178, 202, 77, 223, 102, 138, 151, 26, 14, 1, 209, 72, 63, 137, 158, 32,
            52, 231, 139, 20, 239, 224, 134, 0, 121, 155, 5, 96, 110, 198, 127, 148,
            179, 54, 49, 45, 184, 157, 7, 167, 125, 166, 64, 171, 91, 111, 28, 128,
            141, 25, 186, 187, 108, 232, 112, 188, 182, 204, 244, 107, 67, 87, 175, 216,
            169, 30, 149, 154, 23, 73, 253, 218, 199, 92, 153, 95, 13, 75, 85, 83,
            89, 70, 226, 214, 205, 165, 195, 219, 116, 120, 252, 229, 161, 129, 174, 33,
            251, 76, 106, 177, 144, 245, 37, 240, 124, 97, 55, 135, 98, 160, 74, 29,
            150, 105, 9, 60, 99, 142, 164, 42, 235, 122, 34, 159, 118, 211, 81, 250,
            196, 237, 212, 66, 147, 4, 94, 193, 19, 221, 2, 140, 238, 191, 17, 215
        )

        /**
         * decodedStrings has the same 20 slots and caches each decoded result by index.
         */
        private val encodedStrings: Array<String?> = unpackStrings()
        private val decodedStrings = arrayOfNulls<String>(20)

        /**
         * Declared after the arrays because property initialisers run in order, and decodeString
         * reads both arrays.
         */
        private val BACKEND_COMMAND_PREFIX = decodeString(1175911022, 1175900580, 35690002324745L.toInt())

        /**
         * The second block starts writing at the slot count returned by the first block, so the
         * two blocks fill consecutive slots.
         */
        private fun unpackStrings(): Array<String?> {
            val result = arrayOfNulls<String>(20)
            val count = unpackBlock("", 7, 9, result, 0)
            unpackBlock("", 'P'.code, 50, result, count)
            return result
        }

        // Each chunk is prefixed by its length, except the first one whose length is given
        private fun unpackBlock(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            if (blob.isEmpty()) return count
            while (true) {
                val chars = blob.substring(offset, offset + length).toCharArray()
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (key xor STAGE_ONE_MASKS[j % 7])).toChar()
                }
                out[count++] = String(chars).intern()
                offset += length
                // Decoding stops once offset reaches the end. Otherwise the character after the
                // chunk gives the length of the next chunk.
                if (offset >= blob.length) return count
                length = blob[offset].code
                offset++
            }
        }

        private fun decodeString(key: Int, salt: Int, seed: Int): String {
            // XOR-ing key, seed and the constant, then masking with 0xffff, yields the slot index.
            // A cached string is returned immediately; a missing slot gives an empty string.
            val index = (key xor seed xor 0xffffe774.toInt()) and 0xffff
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings.getOrNull(index)?.toCharArray() ?: return ""
            // The first encoded character's low byte selects a shift from STAGE_TWO_TABLE. Both
            // running keys are reduced by this shift.
            val shift = STAGE_TWO_TABLE[chars[0].code and 0xff]
            // The low byte of salt xor seed seeds the key for even positions, and the second byte
            // seeds the key for odd positions.
            val mixed = salt xor seed
            var evenKey = (mixed and 0xff) - shift
            // Adding 256 wraps a negative difference back into a byte. For example, 10 - 20 = -10
            // becomes 246.
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // After each character, its key is rotated right by 3 within a byte and XORed
                    // with the decoded character. For example, key 1 rotates to 32, and XOR with a
                    // decoded character 'A' (65) gives 97.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // Interning and storing the result in decodedStrings means later calls for the same
            // index skip decoding.
            val result = String(chars).intern()
            decodedStrings[index] = result
            return result
        }
    }
}
