/*
 * Builds the schtasks command lines and the XML definition for one named scheduled task that
 * starts the given executable with --capture-service at each user logon. The text from
 * taskDefinitionXml is written to a file whose path createArguments passes after /XML. The run,
 * end, delete and query lists all address that same task name, and isRegistered reads the query's
 * exit code.
 */
package fr.selsalin.dostuff.data.prices.capture.windows

import fr.selsalin.dostuff.data.prices.capture.helper.HelperCommand

object StartupTaskCommands {
    private const val TASK_NAME: String = "Dostuff\\Capture"
    private const val XML_ENCODING: String = "UTF-16"

    /**
     * Returns true for a null path, or whenever HelperCommand.isJavaLauncher accepts the path.
     */
    fun isDevelopment(executable: String?): Boolean = executable == null || HelperCommand.isJavaLauncher(executable)

    /**
     * /F overwrites an existing task of the same name, so registering again replaces it instead of
     * failing.
     */
    fun createArguments(taskDefinitionPath: String): List<String> =
        listOf("schtasks", "/Create", "/TN", TASK_NAME, "/XML", taskDefinitionPath, "/F")

    /**
     * The declaration announces UTF-16, so the file passed to createArguments must be written in
     * that encoding. Only the executable is escaped; userSid is inserted as given. trimIndent
     * strips the shared indentation so the declaration starts the text.
     */
    fun taskDefinitionXml(
        executable: String,
        userSid: String,
    ): String =
        """
        <?xml version="1.0" encoding="$XML_ENCODING"?>
        <Task version="1.2" xmlns="http://schemas.microsoft.com/windows/2004/02/mit/task">
          <RegistrationInfo>
            <URI>\Dostuff\Capture</URI>
          </RegistrationInfo>
          <Principals>
            <Principal id="Author">
              <UserId>$userSid</UserId>
              <LogonType>InteractiveToken</LogonType>
              <RunLevel>HighestAvailable</RunLevel>
            </Principal>
          </Principals>
          <Settings>
            <DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>
            <StopIfGoingOnBatteries>false</StopIfGoingOnBatteries>
            <StartWhenAvailable>true</StartWhenAvailable>
            <MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy>
            <AllowHardTerminate>true</AllowHardTerminate>
            <ExecutionTimeLimit>PT0S</ExecutionTimeLimit>
            <Enabled>true</Enabled>
          </Settings>
          <Triggers>
            <LogonTrigger>
              <Enabled>true</Enabled>
            </LogonTrigger>
          </Triggers>
          <Actions Context="Author">
            <Exec>
              <Command>${escapeXml(executable)}</Command>
              <Arguments>--capture-service</Arguments>
            </Exec>
          </Actions>
        </Task>
        """.trimIndent()

    fun runArguments(): List<String> = listOf("schtasks", "/Run", "/TN", TASK_NAME)

    fun endArguments(): List<String> = listOf("schtasks", "/End", "/TN", TASK_NAME)

    fun deleteArguments(): List<String> = listOf("schtasks", "/Delete", "/TN", TASK_NAME, "/F")

    fun queryArguments(): List<String> = listOf("schtasks", "/Query", "/TN", TASK_NAME)

    /**
     * Every nonzero exit code of the queryArguments command counts as not registered.
     */
    fun isRegistered(exitCode: Int): Boolean = exitCode == 0

    /**
     * The ampersand is replaced first so the ones added for < and > are not escaped twice; for
     * example, a&b<c becomes a&amp;b&lt;c.
     */
    private fun escapeXml(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
}
