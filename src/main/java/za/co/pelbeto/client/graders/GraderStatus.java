/*
 * Lists the states a grader, or a whole server, can report, each with a fixed string of icon CSS
 * classes. Failed, OperationInProgress and FileTransfer share one string, so their icons look the
 * same.
 */
package za.co.pelbeto.client.graders;

public enum GraderStatus
{
    Offline("mdi mdi-access-point-network-off font-24 avatar-title d-flex"),
    Disabled("mdi mdi-close-network font-24 avatar-title d-flex text-danger"),
    Idle("mdi mdi-access-point font-24 avatar-title d-flex"),
    Failed("mdi mdi-help-network font-24 avatar-title d-flex text-danger"),
    OperationInProgress("mdi mdi-help-network font-24 avatar-title d-flex text-danger"),
    FileTransfer("mdi mdi-help-network font-24 avatar-title d-flex text-danger"),
    GraderResponseMissing("mdi mdi-help-network font-24 avatar-title d-flex text-warning"),
    Online("mdi mdi-podcast font-24 avatar-title d-flex");

    private final String icon;

    GraderStatus(String icon)
    {
        this.icon = icon;
    }

    public String getIcon()
    {
        return icon;
    }
}
