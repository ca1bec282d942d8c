package main;

import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

// Asks one value for each key of the template's queryList; displayed stays true until OK is pressed.
public class QueryWindow extends JFrame {
	
	public VariantTemplate variantTemplate;
	public boolean displayed;
	public String[] queryText;
	JTextField[] fields;
	JButton okButton;
	
	public QueryWindow(VariantTemplate template) {
		super("New variant of " + template.objectName);
		variantTemplate = template;
		displayed = true;
		queryText = new String[template.queryList.size()];
		fields = new JTextField[queryText.length];
		setLayout(new GridLayout(0, 2));
		for(int i = 0; i < fields.length; i++) {
			add(new JLabel(template.queryList.get(i)));
			fields[i] = new JTextField(10);
			add(fields[i]);
		}
		okButton = new JButton("OK");
		okButton.addActionListener(e -> {
			for(int i = 0; i < fields.length; i++)
				queryText[i] = fields[i].getText();
			displayed = false;
			dispose();
		});
		add(okButton);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setVisible(true);
	}
	
	// The window's own Swing components answer the user and draw themselves.
	public void frameEvent() {
	}
	
	public void render(Graphics g) {
	}
	
}
