/*
 * Holds every user setting of the panic-button app as one immutable value, with a default for each
 * field, so a bare PanicSettings() is a complete default configuration. Message templates mark
 * spots with {time} and {map} tokens, and the delayed-alert and wellness groups have parallel
 * fields for phone, template, prompt style, SMS, audio and folder.
 */
package com.example.panicbutton

/**
 * As a data class it compares by all fields, and copy() changes only the named fields. Counts such
 * as chunkMinutes "2", wellnessIntervalHours "24" and intruderFailedAttemptsThreshold "3" are
 * stored as text, so this class does no numeric checks on them.
 */
data class PanicSettings(
    val contactNumber: String = "",
    val messageTemplate: String = "У мене проблема. Мене зупинили. Час: {time}. Моє місцезнаходження: {map}",
    val videoPhoneNumber: String = "",
    val videoMessageTemplate: String = "Подивись відео, яке я щойно записав. Час: {time}. Місцезнаходження: {map}",
    val driveTreeUri: String = "",
    val chunkMinutes: String = "2",
    val serviceStatus: String = "Запис не йде",
    val isAlarmActive: Boolean = false,
    val googleAccountEmail: String = "",
    val googleFolderId: String = "",
    val preferExternalMic: Boolean = false,
    val delayedAlertPhone: String = "",
    val delayedAlertMessageTemplate: String = "Я не підтвердив відкладену тривогу. Час: {time}. Місцезнаходження: {map}",
    val delayedAlertPromptStyle: String = "fullscreen_sound",
    val delayedAlertSendSms: Boolean = true,
    val delayedAlertRecordAudio: Boolean = false,
    val delayedAlertFolderUri: String = "",
    val delayedAlertActive: Boolean = false,
    val delayedAlertTriggerAt: Long = 0L,
    val delayedAlertToken: String = "",
    val wellnessEnabled: Boolean = false,
    val wellnessPhone: String = "",
    val wellnessMessageTemplate: String = "Не отримано підтвердження самопочуття. Час: {time}. Місцезнаходження: {map}",
    val wellnessPromptStyle: String = "fullscreen_sound",
    val wellnessSendSms: Boolean = true,
    val wellnessRecordAudio: Boolean = false,
    val wellnessFolderUri: String = "",
    val wellnessIntervalHours: String = "24",
    val wellnessNextCheckAt: Long = 0L,
    val wellnessToken: String = "",
    val rootModeEnabled: Boolean = false,
    val intruderCaptureEnabled: Boolean = false,
    val intruderFailedAttemptsThreshold: String = "3",
    val intruderFolderId: String = "",
    val smsLocationCommandEnabled: Boolean = false,
    val smsLocationCommandKeyword: String = "",
    val smsLocationCommandReplyTemplate: String = "Місцезнаходження: {map}"
)
