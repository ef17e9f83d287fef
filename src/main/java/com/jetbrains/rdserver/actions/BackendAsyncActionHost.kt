package com.jetbrains.rdserver.actions

/** Updates actions for a client asynchronously; the actions package logs under its name. */
class BackendAsyncActionHost
