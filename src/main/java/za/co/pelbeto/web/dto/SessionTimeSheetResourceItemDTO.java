package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A calendar resource child (a station) of a session's time sheets
 */
@Getter
@Setter
public class SessionTimeSheetResourceItemDTO
{
	private String id;
	private String groupName;
	private String title;
}
