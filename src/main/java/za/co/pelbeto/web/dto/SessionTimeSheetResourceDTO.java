package za.co.pelbeto.web.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A calendar resource (a line or a station) of a session's time sheets
 */
@Getter
@Setter
public class SessionTimeSheetResourceDTO
{
	private String id;
	private String groupName;
	private String title;
	private List<SessionTimeSheetResourceItemDTO> children;
}
