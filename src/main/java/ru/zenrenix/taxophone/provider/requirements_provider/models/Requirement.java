package ru.zenrenix.taxophone.provider.requirements_provider.models;

/**
 * An extra the client asks of the crew (a paid option such as acceleration).
 */
public class Requirement {

    private int requirementId;

    public Requirement(int requirementId) {
        this.requirementId = requirementId;
    }

    public int getRequirementId() {
        return requirementId;
    }
}
