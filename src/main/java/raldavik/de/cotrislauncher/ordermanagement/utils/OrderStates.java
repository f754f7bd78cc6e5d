/*
 * Parses a bracketed, comma-separated string of state numbers into an integer list.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import java.util.ArrayList;
import java.util.List;

public class OrderStates {

    public List<Integer> statesList;

    public void loadList(String liststr){
        // Null, empty and "[]" return early and leave statesList as it was, possibly still null.
        if(liststr == null || liststr.equals("") || liststr.equals("[]")) return;

        String[] temp;
        // Example: ["3","7","x"] becomes 3,7,x; 3 and 7 are added, and x is dropped by the empty
        // catch below.
        liststr = liststr.replace("[", "").replace("]","").replace("\"","");
        temp = liststr.split(",");
        this.resetList();

        for(String number: temp){
            try{
                statesList.add(Integer.parseInt(number));
            } catch (NumberFormatException e){}

        }// for
    }//function loadList

    public void resetList(){
        if(statesList == null){
            this.statesList = new ArrayList<>();
        }// if
        else{
            this.statesList.clear();
        }// else
    }// function resetList

}// class OrderStates
