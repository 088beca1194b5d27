/*
 * Pairs one InvitacionResponseData result with whatever BaseResponse contributes.
 */
package com.galvebex.tracklogevo.network.response.invitacion

import com.galvebex.tracklogevo.network.response.BaseResponse

class InvitacionResponse(
    val result: InvitacionResponseData
) : BaseResponse()
