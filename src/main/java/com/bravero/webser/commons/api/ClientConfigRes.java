package com.bravero.webser.commons.api;

import com.bravero.webser.baby.api.RelationshipCode;

import java.util.ArrayList;

/**
 * The client's configuration from the server: the relationships a relative can hold to a baby.
 */
public class ClientConfigRes extends CommonRes {
    private ArrayList<RelationshipCode> relationshipList;

    public ArrayList<RelationshipCode> getRelationshipList() {
        return relationshipList;
    }

    public void setRelationshipList(ArrayList<RelationshipCode> relationshipList) {
        this.relationshipList = relationshipList;
    }
}
