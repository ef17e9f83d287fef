/*
 * Turns the cached results of a suspending action update session into id-keyed presentation,
 * children and inline-children models, returned as a triple, and logs errors when a requested
 * target group is missing from that result. dumpUpdateSessionCaches visits each cache entry,
 * resolves its action to an id, and fills result lists plus a map from id to group action. After
 * the visit, groups that have children but no presentation get one computed concurrently.
 * checkResultForTargetGroup reads the finished lists and map, so it runs last. Cache-key strings,
 * the user-data key name and log texts come from decodeString, which keeps each result in
 * decodedStrings.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Encoded string table; chunks are length-prefixed and XOR-masked per position.
private val encodedStrings: Array<String?> = run {
  val chunkMask = intArrayOf(110, 49, 96, 45, 31, 62, 35)
  val result = arrayOfNulls<String>(16)
  var count = 0
  var blob = ""
  var blobLength = "".length
  var chunkLength = 87
  var chunkKey = 87
  var position = -1
  var secondBlob = false
  while (true) {
    if (blob.isEmpty()) break
    position++
    val chars = blob.substring(position, position + chunkLength).toCharArray()
    for (index in chars.indices) {
      chars[index] = (chars[index].code xor (chunkKey xor chunkMask[index % 7])).toChar()
    }
    result[count++] = String(chars).intern()
    position += chunkLength
    if (position < blobLength) {
      chunkLength = blob[position].code
      continue
    }
    if (secondBlob) break
    blob = ""
    blobLength = "".length
    chunkLength = 26
    chunkKey = 17
    position = -1
    secondBlob = true
  }
  result
}

private val decodedStrings: Array<String?> = arrayOfNulls(16)

// Lookup table used to derive the per-string key offset from the first encoded character.
private val keyOffsets: IntArray = intArrayOf(
  242, 54, 23, 198, 254, 18, 191, 150, 66, 59,
  44, 141, 51, 92, 142, 148, 134, 60, 45, 74,
  20, 15, 238, 187, 76, 69, 83, 12, 21, 43,
  186, 50, 227, 229, 185, 106, 121, 111, 78, 168,
  157, 196, 46, 19, 56, 154, 164, 199, 49, 103,
  241, 240, 173, 57, 4, 235, 152, 70, 114, 189,
  167, 30, 160, 206, 234, 102, 84, 108, 99, 131,
  36, 7, 218, 195, 97, 212, 62, 162, 135, 215,
  3, 126, 205, 190, 109, 104, 188, 29, 174, 146,
  8, 93, 55, 184, 80, 120, 251, 5, 140, 138,
  98, 214, 27, 231, 123, 68, 14, 38, 65, 192,
  228, 202, 245, 203, 209, 223, 113, 230, 48, 221,
  253, 31, 0, 216, 133, 110, 220, 211, 222, 161,
  87, 243, 145, 122, 91, 246, 153, 112, 132, 130,
  204, 175, 213, 128, 237, 79, 88, 172, 176, 73,
  67, 166, 118, 42, 96, 6, 239, 64, 170, 34,
  32, 105, 183, 207, 159, 86, 169, 85, 197, 226,
  41, 201, 233, 143, 225, 232, 177, 25, 1, 236,
  200, 9, 26, 224, 119, 13, 255, 81, 107, 95,
  151, 249, 244, 247, 47, 100, 155, 71, 156, 2,
  11, 16, 28, 53, 58, 22, 158, 63, 180, 250,
  37, 125, 139, 82, 10, 17, 181, 52, 171, 163,
  165, 124, 117, 248, 137, 182, 61, 149, 127, 178,
  210, 72, 39, 116, 193, 89, 136, 129, 217, 35,
  115, 252, 194, 144, 90, 77, 94, 208, 101, 24,
  75, 179, 33, 40, 219, 147
)

/**
 * Maps index and seed to a 16-bit slot and decodes that entry of encodedStrings once, then serves
 * the cached copy. Even and odd character positions use separate running keys, so the two
 * interleaved halves decode independently.
 */
private fun decodeString(index: Int, key: Int, seed: Int): String {
  val slot = (index xor seed xor 0x7318) and 0xffff
  if (decodedStrings[slot] == null) {
    // With no entry at the slot, an empty result is returned and nothing is cached.
    val chars = encodedStrings.getOrNull(slot)?.toCharArray() ?: return ""
    val offset = keyOffsets[chars[0].code and 0xff]
    val mixed = key xor seed
    // Each starting key is one byte of key xor seed minus the offset, wrapped into 0..255. For
    // example, a low byte of 10 with offset 20 gives -10, then 246.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) {
      oddKey += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        // Rotates the 8-bit key right by 3 and mixes in the decoded character, so each character's
        // key depends on every earlier character at the same parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Interned and stored, so later calls with the same slot skip the loop.
    decodedStrings[slot] = String(chars).intern()
  }
  return decodedStrings[slot]!!
}

internal val LOG: Logger = Logger.getInstance(BackendAsyncActionHost::class.java)

/**
 * User-data key whose value is a list of actions; the key name is decoded once, at initialization.
 */
internal val CompositeIdWrapperGroupKey: Key<List<AnAction>> =
  Key.create(decodeString(-385420154, 385417286, 40428141709200L.toInt()))

suspend fun dumpUpdateSessionCaches(
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  converter: BackendActionConverter,
  options: BackendActionConverter.Options,
  targetGroup: ActionGroup?
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
  // The dynamic id holder is fetched before the visit, because it supplies ids for actions that
  // have neither a provider id nor a merge id.
  val actionsIdHolder = (session as ComponentManagerEx).getServiceAsync(DynamicActionsIdHolder::class.java)

  val childrenResult = ArrayList<GroupIdAndChildrenModel>()
  val childrenMap = HashMap<String, AnAction>()
  val presentationResult = ArrayList<ActionIdAndPresentationModel>()
  val inlineResult = ArrayList<GroupIdAndChildrenModel>()
  val processedIds = HashSet<String>()

  val seed = 81988778649913L.toInt()
  updateSession.visitCaches { actionOrStub, key, value ->
    if (actionOrStub is Separator) return@visitCaches
    if (actionOrStub is EmptyAction) return@visitCaches
    if (actionOrStub is CompositeIdWrapperGroup) return@visitCaches

    // Frontend-only actions are left out of every result list.
    if ((actionOrStub as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) {
      return@visitCaches
    }

    // Id resolution falls back in order: provider id, then merge id, then an id the holder creates
    // for this action.
    val id = BackendActionIdProvider.getId(actionOrStub, session)
             ?: (actionOrStub as? ActionWithMergeId)?.mergeId
             ?: actionsIdHolder.getOrCreateId(actionOrStub)

    // Only two cache keys are handled; entries under any other key are ignored.
    when (key) {
      // This entry holds the action's Presentation. Its id goes into processedIds, so the later
      // pass does not compute a presentation for it again.
      decodeString(-2147050965, 2147056334, seed) -> {
        val presentation = value as Presentation
        val model = presentation.toModel(actionOrStub)
        presentationResult.add(ActionIdAndPresentationModel(id, model))
        processedIds.add(id)
        // Inline actions attached to the presentation become a separate children list under the
        // same id. Actions the converter cannot model are dropped.
        val inlineActions = presentation.getClientProperty(ActionUtil.INLINE_ACTIONS)
        if (inlineActions != null) {
          val childrenModels = inlineActions.mapNotNull { action ->
            converter.createModel(action, options)
          }

          inlineResult.add(GroupIdAndChildrenModel(id, childrenModels))
        }
      }
      // This entry holds a group's child list. Frontend-only children and children the converter
      // returns null for are dropped.
      decodeString(-2147050966, 2147044475, seed) -> {
        @Suppress("UNCHECKED_CAST")
        val children = value as List<AnAction>

        val childrenModels = children.mapNotNull { action ->
          if ((action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly)
            null
          else
            converter.createModel(action, options)
        }

        childrenResult.add(GroupIdAndChildrenModel(id, childrenModels))
        // Remembers the group object by id, so that missing presentations can be computed later
        // and the target check can find it.
        childrenMap[id] = actionOrStub
      }
    }
  }

  // Groups whose children were cached without a presentation get their presentation computed here
  coroutineScope {
    // Runs after the visit is complete, so processedIds is final. Each group still lacking a
    // presentation gets one in its own coroutine.
    childrenResult.filterNot { processedIds.contains(it.id) }.map { groupIdAndChildrenModel ->
      async {
        // Every id in childrenResult was also put into childrenMap in the same branch.
        val action = childrenMap[groupIdAndChildrenModel.id]!!
        val presentation = updateSession.presentationSuspend(action)
        ActionIdAndPresentationModel(groupIdAndChildrenModel.id, presentation.toModel(action))
      }
    }.awaitAll().toCollection(presentationResult)
  }

  // The check runs only when a target group was requested.
  if (targetGroup != null) {
    checkResultForTargetGroup(targetGroup, session, presentationResult, childrenResult, childrenMap)
  }

  return Triple(presentationResult, childrenResult, inlineResult)
}

/**
 * Logs errors but never throws or changes the results.
 */
private fun checkResultForTargetGroup(
  targetGroup: ActionGroup,
  session: ClientAppSession,
  presentations: List<ActionIdAndPresentationModel>,
  children: List<GroupIdAndChildrenModel>,
  childrenMap: HashMap<String, AnAction>,
) {
  val seed = 51673658540350L.toInt()
  // Both lists being empty means the session cached nothing for the target. The error names the
  // group's class and its id, and no per-group check follows.
  if (presentations.isEmpty() && children.isEmpty()) {
    val id = (targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, session)
    LOG.error(decodeString(906998308, -906993978, seed) + targetGroup.javaClass.name +
              decodeString(906998309, 907011674, seed) + id)
    return
  }

  // Expand CompositeIdWrapperGroup into its component actions and filter for ActionGroups
  val missingActions = (((targetGroup as? CompositeIdWrapperGroup)?.actions ?: listOf(targetGroup))
    .asSequence()
    .filterIsInstance<ActionGroup>()
    .mapNotNull {
      // Any group among the target's expansion whose id has no cached child list is reported as
      // missing.
      val id = BackendActionIdProvider.getId(it, session)
      if (childrenMap[id] == null) id else null
    }
    .joinToString(decodeString(906998307, 907003301, seed)))

  // Missing ids are reported in one joined message; when every group was found, nothing is logged.
  if (missingActions.isNotEmpty()) {
    LOG.error(decodeString(906998304, 907013132, seed) + missingActions)
  }
}
