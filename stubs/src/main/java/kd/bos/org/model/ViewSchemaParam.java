// Stand-in of the platform's org view schema request: number, name, view type, and the id it
// has (0 for a new one, which takes the custom id).
package kd.bos.org.model;

public class ViewSchemaParam {

    private String number;
    private String name;
    private String viewType;
    private Long customId;
    private Long id;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getCustomId() {
        return customId;
    }

    public void setCustomId(Long customId) {
        this.customId = customId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
