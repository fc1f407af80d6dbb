/*
 * Names the three tones for a staff timeline's current step.
 */
package com.dorredor.ui.staff

enum class StaffTimelineCurrentTone {
    ACTIVE,
    SUCCESS,
    FAILED
}
