// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.codeWithMe.model

class FailureSignRequestResult : SignRequestResult()
