package crew;

/**
 * The name ActiveOrder gives its {@link CrewInfo}.
 */
public class Crew extends CrewInfo {
}
